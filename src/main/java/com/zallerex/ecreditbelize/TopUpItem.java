/*
 * Serializable holder that pairs a phone number with an amount, both as Integer objects.
 */
package com.zallerex.ecreditbelize;

import java.io.Serializable;

public class TopUpItem implements Serializable {
    public Integer phonenumber;
    public Integer amount;

    public TopUpItem(Integer newPhonenumber, Integer newAmount) {
       phonenumber = newPhonenumber;
       amount = newAmount;
    }
}
