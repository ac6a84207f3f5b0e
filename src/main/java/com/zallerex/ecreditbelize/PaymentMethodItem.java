/*
 * Pairs a payment method's numeric id with its description text, both stored as given.
 */
package com.zallerex.ecreditbelize;

public class PaymentMethodItem {
    public Integer methodId;
    public String description;

    public PaymentMethodItem(Integer methodId, String description) {
        this.methodId = methodId;
        this.description = description;
    }
}
