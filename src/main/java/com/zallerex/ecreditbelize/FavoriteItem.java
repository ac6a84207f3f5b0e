/*
 * Holds one favorite as loaded from the server, plus whether the user has checked it. It is
 * Serializable so single items and ArrayLists of them can travel as intent extras. Each
 * constructor fills a different subset of fields and leaves the rest null.
 */
package com.zallerex.ecreditbelize;

import java.io.Serializable;

public class FavoriteItem implements Serializable {

    public FavoriteItem(Integer xFavoriteId, Integer xCompanyCode, String xCompanyDescription, String xDetail1, String xDetail2, String xDescription, String xText1, String xText2) {
        favoriteId = xFavoriteId;
        companyCode = xCompanyCode;
        companyDescription = xCompanyDescription;
        detail1 = xDetail1;
        detail2 = xDetail2;
        description = xDescription;
        text1 = xText1;
        text2 = xText2;
    }

    public FavoriteItem(Integer xFavoriteId, String xText1, String xText2, Integer xPhoneNumber, Integer xAmount, String xDescription) {
        favoriteId = xFavoriteId;
        text1 = xText1;
        text2 = xText2;
        phoneNumber = xPhoneNumber;
        amount = xAmount;
        description = xDescription;
    }

    /**
     * The only constructor without a favorite id, so favoriteId stays null.
     */
    public FavoriteItem(Integer xCompanyCode, String xCompanyDescription, String xDetail1, String xDetail2, String xDescription) {
        companyCode = xCompanyCode;
        companyDescription = xCompanyDescription;
        detail1 = xDetail1;
        detail2 = xDetail2;
        description = xDescription;
    }

    public Integer favoriteId;
    public Integer companyCode;
    public String  companyDescription;
    public String  detail1;
    public String  detail2;
    public String  description;
    public String  text1;
    public String  text2;
    public Integer phoneNumber;
    public Integer amount;
    /**
     * Set from the checkbox in ChooseFromFavorite and read when the selection is built; every
     * constructor starts it false.
     */
    public boolean hasBeenSelected = false;
}
