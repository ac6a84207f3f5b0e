/*
 * Pairs a gift card type id with its display text, both set by the constructor.
 */
package com.zallerex.ecreditbelize;

public class AmountItem {

    public AmountItem(Integer xGiftCardTypeId, String xAmountDescription) {
        giftCardTypeId = xGiftCardTypeId;
        amountDescription = xAmountDescription;
    }

    public Integer giftCardTypeId;
    public String  amountDescription;
}
