/*
 * Holds one validation result as a plain serializable record: a type code, a message and id, an
 * amount with its description, an explanation, five description/amount line pairs and a summary. A
 * single constructor sets every field, and the fields stay public and mutable afterwards.
 */
package com.zallerex.ecreditbelize;

import java.io.Serializable;

/**
 * Every field is a String, int or Double, each of which Java can serialize, so the whole object
 * can be serialized.
 */
public class ValidationItem implements Serializable {
    public String validatemessage;
    public int validationid;
    public String paypaldescription;
    public String explanation;
    public int type;
    /**
     * Boxed Double, so this amount can be null, unlike the int fields.
     */
    public Double paypalamount;
    public String firstlinedescription;
    /**
     * Line amounts are kept as Strings, so nothing here checks or parses them as numbers.
     */
    public String firstlineamount;
    public String secondlinedescription;
    public String secondlineamount;
    public String thirdlinedescription;
    public String thirdlineamount;
    public String fourthlinedescription;
    public String fourthlineamount;
    public String fifthlinedescription;
    public String fifthlineamount;
    public String summary;


    /**
     * Most parameters are Strings, so swapping two of them still compiles and fills the wrong
     * fields.
     */
    public ValidationItem(int type,String validatemessage, int validationid, Double paypalamount, String paypaldescription,
                          String explanation, String firstlinedescription, String firstlineamount,
                          String secondlinedescription, String secondlineamount, String thirdlinedescription,
                          String thirdlineamount, String fourthlinedescription, String fourthlineamount,
                          String fifthlinedescription, String fifthlineamount, String summary) {

        // Each argument is stored as given, with no null or value checks.
        this.type = type;
        this.validatemessage = validatemessage;
        this.validationid = validationid;
        this.paypalamount = paypalamount;
        this.paypaldescription = paypaldescription;
        this.explanation = explanation;
        this.firstlinedescription = firstlinedescription;
        this.firstlineamount = firstlineamount;
        this.secondlinedescription = secondlinedescription;
        this.secondlineamount = secondlineamount;
        this.thirdlinedescription = thirdlinedescription;
        this.thirdlineamount = thirdlineamount;
        this.fourthlinedescription = fourthlinedescription;
        this.fourthlineamount = fourthlineamount;
        this.fifthlinedescription = fifthlinedescription;
        this.fifthlineamount = fifthlineamount;
        this.summary = summary;
    }

}
