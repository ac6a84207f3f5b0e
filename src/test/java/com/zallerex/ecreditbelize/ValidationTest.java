/*
 * Drives Validation for a PayPal top up through both kinds of PayPal answer. openPayPalTopUp
 * registers a user, pays a top up with PayPal and opens Validation from the Intent that starts.
 * Each test then presses Pay, feeds a result back with receiveResult as a returning PayPal screen
 * would, and checks the dialog and the server's order state.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ValidationTest extends AppTestBase {

    /** A BZD 20 top up to 601-2345 paid by PayPal, typed into PerformTopUp; Validation opened with the Intent it starts. */
    private Validation openPayPalTopUp() throws Exception {
        registerUser();
        Intent started = payTopUp("PayPal");
        assertEquals(Validation.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Validation.class, started).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void payPalTopUpShowsTheOrderAndAnUnpaidAnswerLeavesItUnpaid() throws Exception {
        Validation validation = openPayPalTopUp();
        int orderId = validation.validationItem.validationid;
        assertEquals(5001, orderId);
        // BZD 20 plus a BZD 1.00 service fee gives BZD 21.00, which the server converts to USD
        // 10.50 for PayPal.
        assertEquals("Please check your order, then pay USD $10.50 with PayPal.", text(validation, R.id.tTopMessage));
        assertEquals("Top up 601-2345 (BTL)", text(validation, R.id.tFirstLineDescription));
        assertEquals("BZD $20.00", text(validation, R.id.tFirstLineAmount));
        assertEquals("Service fee (PayPal)", text(validation, R.id.tSecondLineDescription));
        assertEquals("BZD $1.00", text(validation, R.id.tSecondLineAmount));
        assertEquals("Total", text(validation, R.id.tThirdLineDescription));
        // Three lines (top up, fee, total) leave the fourth and fifth layouts hidden.
        assertEquals(View.GONE, validation.findViewById(R.id.lFourthLineLayout).getVisibility());
        assertEquals(View.GONE, validation.findViewById(R.id.lFifthLineLayout).getVisibility());
        assertEquals("Total BZD $21.00, paid as USD $10.50 with PayPal", text(validation, R.id.tSummary));
        validation.findViewById(R.id.tExplanation).performClick();
        assertTrue(waitForDialog(validation.tanaDialog, 1).startsWith("PayPal charges in US dollars"));
        validation.tanaDialog.button1.performClick();

        validation.findViewById(R.id.bPay).performClick();
        Intent pay = nextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The PayPal request carries the USD amount, not the BZD total.
        assertEquals(10.5, pay.getDoubleExtra(PaymentActivity.EXTRA_AMOUNT, 0), 0.001);
        assertEquals("USD", pay.getStringExtra(PaymentActivity.EXTRA_CURRENCY));
        assertEquals("Acme Topup: Top up to 601-2345", pay.getStringExtra(PaymentActivity.EXTRA_DESCRIPTION));
        assertEquals("stub-paypal-sandbox-client-id", pay.getStringExtra(PaymentActivity.EXTRA_CLIENT_ID));
        boolean debuggable = (validation.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        assertEquals(debuggable ? PaymentActivity.ENVIRONMENT_SANDBOX : PaymentActivity.ENVIRONMENT_PRODUCTION,
                pay.getStringExtra(PaymentActivity.EXTRA_ENVIRONMENT));

        // The stand-in runs and answers as it always does; its answer goes back to Validation.
        PaymentActivity payPal = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        assertTrue(payPal.isFinishing());
        // receiveResult hands the cancelled result to Validation as a return from the PayPal
        // screen would.
        shadowOf(validation).receiveResult(pay, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
        assertEquals("The PayPal payment was not completed, so this order has not been paid.",
                waitForDialog(validation.tanaDialog, 1));
        // An unpaid answer is not submitted, so the order stays unpaid and no
        // submit-paypal-payment call reaches the server.
        assertEquals("unpaid", server.orderStatus(orderId));
        assertFalse(server.calls().contains("submit-paypal-payment"));
    }

    @Test
    public void aPaidAnswerIsSubmittedAndTheOrderIsDone() throws Exception {
        Validation validation = openPayPalTopUp();
        int orderId = validation.validationItem.validationid;
        validation.findViewById(R.id.bPay).performClick();
        Intent pay = nextStartedActivity();
        // The PayPal stub never answers paid, so the paid result with a payment id is built here.
        shadowOf(validation).receiveResult(pay, Activity.RESULT_OK,
                new Intent().putExtra(PaymentActivity.EXTRA_PAYMENT_ID, "PAY-1"));
        assertEquals("Thank you! We received your payment of USD $10.50. Your order (Top up to 601-2345, BZD $21.00) is done.",
                waitForDialog(validation.tanaDialog, 5));
        assertEquals("done", server.orderStatus(orderId));
        // The purchase goes to the app-events logger, whose stub writes it to the Android log
        // under its tag.
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.equals("purchase 10.5 USD")));

        validation.tanaDialog.button1.performClick();
        Intent menu = nextStartedActivity();
        assertEquals(MainMenu.class.getName(), menu.getComponent().getClassName());
        // As after a bank-transfer report, Ok opens MainMenu as a new, cleared task and finishes
        // Validation.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, menu.getFlags());
        assertTrue(validation.isFinishing());
    }
}
