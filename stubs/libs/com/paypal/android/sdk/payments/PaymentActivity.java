/*
 * Stand-in for PayPal checkout: PayPal is a billing service that is not rebuilt here. This screen
 * takes no payment and always answers unpaid (RESULT_CANCELED). Only the names the app's
 * Validation screen uses are here; a paid answer (RESULT_OK with EXTRA_PAYMENT_ID) can only be
 * given by a test.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    // What the caller sends.
    public static final String EXTRA_CLIENT_ID = "clientid";
    public static final String EXTRA_ENVIRONMENT = "environment";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_DESCRIPTION = "description";
    // The environments EXTRA_ENVIRONMENT names: test payments, or real ones.
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "live";
    // What a paid answer carries back: the PayPal payment id.
    public static final String EXTRA_PAYMENT_ID = "paymentid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
