/*
 * Opens PurchaseGiftCard against the stub server and works its company, amount and payment-method
 * spinners and its Pay button. The tests cover a bank-transfer order that starts
 * ValidationBankTransfer, a one-click order confirmed and completed in the dialog, and the message
 * link that opens ComposeMessage. They also cover the retry after a failed load, the
 * missing-choice messages, the account-not-found refusal and the offline failure. open() waits for
 * rMain to become visible, which in the retry test happens only after a load succeeds.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import stubserver.StubServer;

public class PurchaseGiftCardTest extends AppTestBase {

    private PurchaseGiftCard open() throws Exception {
        PurchaseGiftCard a = Robolectric.buildActivity(PurchaseGiftCard.class,
                new Intent(app, PurchaseGiftCard.class)).setup().get();
        waitFor(() -> a.rMain.getVisibility() == View.VISIBLE);
        return a;
    }

    private void choose(Spinner spinner, String text) throws Exception {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects by the text shown, not by position; if the text is missing nothing is
            // selected and the wait below is never met.
            if (spinner.getItemAtPosition(i).equals(text)) spinner.setSelection(i);
        }
        // Waiting on the selected item gives listeners time to run, such as the company choice
        // that fills sAmount.
        waitFor(() -> spinner.getSelectedItem().equals(text));
    }

    private String pay(PurchaseGiftCard a, int mode) throws Exception {
        a.bPay.performClick();
        // Returns the dialog text once waitForDialog sees the expected number, the same numbers
        // that SettingsTest reads from tanaDialog.mode.
        return waitForDialog(a.tanaDialog, mode);
    }

    @Test
    public void bankTransferOrderOpensValidationBankTransfer() throws Exception {
        registerUser();
        PurchaseGiftCard a = open();
        assertEquals("Pay", a.bPay.getText().toString());
        assertEquals("Select payment method", a.sPaymentMethod.getSelectedItem());
        assertEquals(3, a.sPaymentMethod.getCount());
        choose(a.sCompany, "Apple iTunes");
        // Choosing Apple iTunes fills the amount spinner with three entries, with USD $50 at
        // position 2.
        assertEquals(3, a.sAmount.getCount());
        assertEquals("USD $50", a.sAmount.getItemAtPosition(2));
        choose(a.sAmount, "USD $50");
        choose(a.sPaymentMethod, "Bank transfer: Heritage Bank");
        a.bPay.performClick();
        // A plain Pay shows no confirmation, so the wait ends once the dialog has been created and
        // is no longer showing.
        waitFor(() -> a.tanaDialog.dialog != null && !a.tanaDialog.dialog.isShowing());
        Intent next = nextStartedActivity();
        assertEquals(ValidationBankTransfer.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("fromtype", 0));
        JSONObject answer = new JSONObject(next.getStringExtra("jsonstring"));
        // The validation id in the answer is the order number that the server then reports as
        // awaiting transfer.
        assertEquals(5001, answer.getInt("validationid"));
        assertEquals("Apple iTunes gift card USD $50", answer.getString("firstlinedescription"));
        assertEquals("awaiting transfer", server.orderStatus(5001));
    }

    @Test
    public void oneClickOrderConfirmsThenShowsSuccess() throws Exception {
        registerUser();
        // Payment method 2 saved with one-click makes the screen preselect Belize Bank and relabel
        // the button.
        call("update-setting", "oneclickorder", "Y", "paymentmethod", "2");
        PurchaseGiftCard a = open();
        assertEquals("1 CLICK PAY", a.bPay.getText().toString());
        assertEquals("Bank transfer: Belize Bank", a.sPaymentMethod.getSelectedItem());
        choose(a.sCompany, "Netflix");
        choose(a.sAmount, "USD $30");
        assertEquals("Are you sure you want to purchase this gift card?", pay(a, 6));
        a.tanaDialog.button1.performClick();
        // The gift card code includes the order number 5001.
        assertTrue(waitForDialog(a.tanaDialog, 5).contains("Your gift card code is ECB-5001-"));
        assertEquals("done", server.orderStatus(5001));
        a.tanaDialog.button1.performClick();
        assertEquals(MainMenu.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageControlOpensComposeMessageAskingWhichCard() throws Exception {
        registerUser();
        PurchaseGiftCard a = open();
        ArrayList<View> found = new ArrayList<>();
        // The control is found by its text inside rMain.
        a.rMain.findViewsWithText(found, "Message us", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent next = nextStartedActivity();
        assertEquals(1, next.getIntExtra("fromtype", 0));
        ComposeMessage c = Robolectric.buildActivity(ComposeMessage.class, next).setup().get();
        // ComposeMessage is built from the intent that was started, so its hint comes from the
        // fromtype of 1.
        assertTrue(c.eText.getHint().toString().startsWith("Tell us which card you want"));
    }

    @Test
    public void retryLoadFirstMissingChoiceThenRefusalVersusFailedRequest() throws Exception {
        registerUser();
        // With the server down at open, the screen shows bRetry and the offline message in place
        // of rMain.
        server.stop();
        PurchaseGiftCard a = Robolectric.buildActivity(PurchaseGiftCard.class,
                new Intent(app, PurchaseGiftCard.class)).setup().get();
        waitFor(() -> a.bRetry.getVisibility() == View.VISIBLE);
        assertTrue(a.tMessage.getText().toString().startsWith("An internet connection is needed."));
        restartServer();   // back again: user 1001 made anew
        a.bRetry.performClick();
        waitFor(() -> a.rMain.getVisibility() == View.VISIBLE);
        // After a successful retry, bRetry is gone again.
        assertEquals(View.GONE, a.bRetry.getVisibility());

        // Each Pay reports only the first missing choice, in the order company, amount, payment
        // method.
        assertEquals("You did not select a gift card type.", pay(a, 1));
        choose(a.sCompany, "Google Play");
        assertEquals("You did not select an amount.", pay(a, 1));
        choose(a.sAmount, "USD $10");
        assertEquals("You did not select a payment method.", pay(a, 1));
        choose(a.sPaymentMethod, "Bank transfer: Belize Bank");

        server.stop();
        server = StubServer.start(server.port());   // a server that has lost this user
        // The server's refusal shows with Ok only, and button2 is invisible.
        assertEquals("We could not find your account. Please restart the app.", pay(a, 1));
        assertEquals("Ok", a.tanaDialog.button1.getText().toString());
        assertEquals(View.INVISIBLE, a.tanaDialog.button2.getVisibility());

        server.stop();
        // With no server at all, the request fails and the dialog offers Retry and Cancel.
        assertTrue(pay(a, 3).startsWith("An internet connection is needed."));
        assertEquals("Retry", a.tanaDialog.button1.getText().toString());
        assertEquals("Cancel", a.tanaDialog.button2.getText().toString());
    }
}
