/*
 * Drives TransactionDetail screens against the test server. Each test places orders through server
 * calls, opens the screen with a type and an order id in its Intent, and checks the texts, dialogs
 * and Intents the screen produces. The helpers build on each other: open sets up the activity,
 * loaded also waits for the main layout, and performOpens taps the reorder button and returns the
 * Intent it starts. The server numbers orders from 5001, so the ids asserted in each test depend
 * on the order of its calls.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;



public class TransactionDetailTest extends AppTestBase {

    /**
     * Places one BZD 20 top up to 622-1234. setfavorite "9" keeps it out of the favorites, and a
     * method of "99" means the user's default payment method.
     */
    private void topUp(String method) throws Exception {
        call("validate-submit-top-up", "paymentmethod", method,
                "topups", "{\"topups\":[{\"phonenumber\":\"6221234\",\"bzdamount\":\"20\",\"setfavorite\":\"9\"}]}");
    }

    private TransactionDetail open(int type, int id) {
        Intent in = new Intent(app, TransactionDetail.class).putExtra("type", type).putExtra("id", id);
        return Robolectric.buildActivity(TransactionDetail.class, in).setup().get();
    }

    /**
     * Returns once rMain is shown, which happens after a successful load. Orders that fail to load
     * use open instead.
     */
    private TransactionDetail loaded(int type, int id) throws Exception {
        TransactionDetail a = open(type, id);
        waitFor(() -> a.findViewById(R.id.rMain).getVisibility() == View.VISIBLE);
        return a;
    }

    private static String text(TransactionDetail a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * The reorder may start the next screen only after a server round trip, so this waits for a
     * started activity.
     */
    private Intent performOpens(TransactionDetail a) throws Exception {
        a.findViewById(R.id.bPerform).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return nextStartedActivity();
    }

    @Test
    public void oneClickTopUpDetailRateAndOrderAgain() throws Exception {
        registerUser();
        // With one-click on and a default method set, the top up is completed at once, so order
        // 5001 is already done.
        call("update-setting", "paymentmethod", "2", "oneclickorder", "Y");
        topUp("99");
        // The notification id equals order 5001 because the detail answer names the order's id as
        // the notification to clear.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(5001, new Notification());
        assertEquals(1, shadowOf(nm).size());
        TransactionDetail a = loaded(1, 5001);
        assertEquals(0, shadowOf(nm).size());
        assertEquals("Done", text(a, R.id.tStatusDescription));
        assertEquals(app.getColor(R.color.colorStatusDone), ((TextView) a.findViewById(R.id.tStatusDescription)).getCurrentTextColor());
        assertEquals("Total BZD $20.00, a 1-click order", text(a, R.id.tSummary));
        assertEquals("Top up 622-1234 (BTL)", text(a, R.id.tFirstLineDescription));
        assertEquals("BZD $20.00", text(a, R.id.tSecondLineAmount));
        assertEquals(View.GONE, a.findViewById(R.id.lThirdLineLayout).getVisibility());
        assertTrue(text(a, R.id.tTopMessage).startsWith("Thank you for your order!"));

        // The explanation is the bank-transfer text because the default method 2 is a bank
        // transfer.
        a.findViewById(R.id.tExplanation).performClick();
        assertTrue(waitForDialog(a.tanaDialog, 1).startsWith("A bank transfer has no service fee."));
        a.tanaDialog.button1.performClick();
        // The review stub's request never succeeds, and the tap ends at the store's market link.
        assertEquals("Rate our app", text(a, R.id.tTopAction));
        a.findViewById(R.id.tTopAction).performClick();
        assertEquals("market://details?id=com.zallerex.ecreditbelize", nextStartedActivity().getDataString());
        // The tap also makes a logged call to the server; waiting for it keeps that request from
        // overlapping the reorder.
        waitFor(() -> server.logLines().toString().contains("code 37"));

        assertEquals("Perform this top up again", text(a, R.id.bPerform));
        // A one-click reorder asks for confirmation, then the server completes the new order,
        // 5002, at once.
        a.findViewById(R.id.bPerform).performClick();
        assertEquals("Are you sure you want to perform this top up?", waitForDialog(a.tanaDialog, 4));
        a.tanaDialog.button1.performClick();
        assertTrue(waitForDialog(a.tanaDialog, 5).contains("622-1234, BZD $20.00) is done."));
        assertEquals("done", server.orderStatus(5002));
        a.tanaDialog.button1.performClick();
        assertEquals(MainMenu.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bankGiftCardAttentionCopyAndBuyAgain() throws Exception {
        registerUser();
        // Without one-click, the gift card paid by bank transfer stays awaiting transfer and shows
        // the attention message.
        call("update-setting", "paymentmethod", "2");
        call("validate-submit-gift-card", "giftcardtypeid", "11", "paymentmethod", "99");
        TransactionDetail a = loaded(4, 5001);
        assertTrue(text(a, R.id.tTopMessage).startsWith("We have not received your bank transfer"));
        // For an order awaiting transfer, the clipboard text is the bank's account number.
        a.findViewById(R.id.tStatusDescription).performLongClick();
        assertEquals("111-222-333", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Code copied to clipboard", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tTopAction).performClick();
        assertEquals(ComposeMessage.class.getName(), nextStartedActivity().getComponent().getClassName());

        assertEquals("Purchase this gift card again", text(a, R.id.bPerform));
        // The reorder places a new awaiting order, 5002, and passes its answer as a JSON string
        // with fromtype 1.
        Intent in = performOpens(a);
        assertEquals(ValidationBankTransfer.class.getName(), in.getComponent().getClassName());
        assertEquals(1, in.getIntExtra("fromtype", 0));
        assertEquals(5002, new JSONObject(in.getStringExtra("jsonstring")).getInt("validationid"));
    }

    @Test
    public void billPayOpensPerformBillPayAndPayPalTopUpOpensValidation() throws Exception {
        registerUser();
        // PayPal becomes the default, so both orders stay unpaid until the submit-paypal-payment
        // calls mark 5001 and 5002 done.
        call("update-setting", "paymentmethod", "1");
        call("validate-submit-bill-pay", "company", "2", "bzdamount", "80", "detail1", "A-77", "detail2", "Ann");
        call("submit-paypal-payment", "validationid", "5001", "paypalid", "PAY-1");
        topUp("99");
        call("submit-paypal-payment", "validationid", "5002", "paypalid", "PAY-2");

        Intent in = performOpens(loaded(2, 5001));
        assertEquals(PerformBillPay.class.getName(), in.getComponent().getClassName());
        FavoriteItem f = (FavoriteItem) in.getSerializableExtra("favoriteitem");
        assertEquals(2, (int) f.companyCode);
        assertEquals("A-77 Ann", f.detail1 + " " + f.detail2);

        in = performOpens(loaded(1, 5002));
        // Reordering a PayPal top up creates order 5003 and opens Validation to pay it, rather
        // than completing it.
        ValidationItem v = (ValidationItem) in.getSerializableExtra("validationitem");
        assertEquals(Validation.class.getName(), in.getComponent().getClassName());
        assertEquals(5003, v.validationid);
    }

    @Test
    public void unknownOrderFailedLoadAndRefusedOrFailedReorder() throws Exception {
        registerUser();
        // Order 9999 does not exist, so the load is refused and Ok closes the screen.
        TransactionDetail a = open(1, 9999);
        assertEquals("This order could not be found.", waitForDialog(a.tanaDialog, 2));
        a.tanaDialog.button1.performClick();
        assertTrue(a.isFinishing());

        // The top up names method 2 itself, but the user has no default method, so the reorder is
        // refused.
        topUp("2");
        TransactionDetail b = loaded(1, 5001);
        b.findViewById(R.id.bPerform).performClick();
        assertTrue(waitForDialog(b.tanaDialog, 1).startsWith("You did not select a payment method"));
        assertEquals("Ok", b.tanaDialog.button1.getText().toString());
        b.tanaDialog.button1.performClick();
        // With the server down, the reorder fails with a connection dialog whose button is Retry
        // instead of Ok.
        server.stop();
        b.findViewById(R.id.bPerform).performClick();
        assertTrue(waitForDialog(b.tanaDialog, 3).startsWith("An internet connection is needed"));
        assertEquals("Retry", b.tanaDialog.button1.getText().toString());

        // A screen opened while the server is down shows its inline message and Retry button
        // instead of a dialog.
        TransactionDetail c = open(1, 5001);
        waitFor(() -> c.bRetry.getVisibility() == View.VISIBLE);
        assertTrue(c.tMessage.getText().toString().startsWith("An internet connection is needed"));
        restartServer();
        topUp("2");
        c.bRetry.performClick();
        waitFor(() -> c.findViewById(R.id.rMain).getVisibility() == View.VISIBLE);
        // Retry on b's earlier connection dialog repeats the reorder, which the running server
        // refuses again for lack of a payment method.
        b.tanaDialog.button1.performClick();
        assertTrue(waitForDialog(b.tanaDialog, 1).startsWith("You did not select a payment method"));
    }
}
