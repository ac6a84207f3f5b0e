/*
 * Checks ValidationBankTransfer in both ways it is reached. In one, a bank-transfer answer is
 * passed in the Intent (fromtype 1); in the other, the screen loads an order id itself (fromtype
 * 2). Each test reports the transfer through reportTransfer, then reads the order's new state from
 * the server and from the first incomplete row of the main menu. loadErrors covers a refused load
 * and a failed request.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;


public class ValidationBankTransferTest extends AppTestBase {

    private static String text(ValidationBankTransfer a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first incomplete order load-main-menu lists, as MainMenu shows it. */
    private JSONObject menuRow() throws Exception {
        // The menu lists orders newest first and leaves out done ones, so index 0 is the order
        // just placed while it is incomplete.
        return call("load-main-menu")
                .getJSONArray("incompletetransactionarray").getJSONObject(0);
    }

    /** Reports the transfer done, then Ok opens MainMenu in a cleared task. */
    private void reportTransfer(ValidationBankTransfer screen, String expected) throws Exception {
        screen.findViewById(R.id.bTransferDone).performClick();
        assertEquals(expected, waitForDialog(screen.tanaDialog, 5));
        screen.tanaDialog.button1.performClick();
        // Ok must open MainMenu as a new, cleared task and finish this screen, so Back cannot
        // return to a reported transfer.
        Intent menu = nextStartedActivity();
        assertEquals(MainMenu.class.getName(), menu.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, menu.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fromABankTransferTopUp() throws Exception {
        registerUser();
        Intent started = payTopUp("Bank transfer: Belize Bank");
        assertEquals(ValidationBankTransfer.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("fromtype", 0));

        // Built from the started Intent, the screen shows the order at once, without the wait that
        // the id-based load below needs.
        ValidationBankTransfer screen = Robolectric.buildActivity(ValidationBankTransfer.class, started).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rMain).getVisibility());
        assertEquals("Please transfer exactly BZD $20.00 to Belize Bank, account 111-222-333 (Acme Topup Ltd.), "
                + "with the reference ECB5001. When you have made the transfer, tell us below.", text(screen, R.id.tTopMessage));
        assertEquals("Top up 601-2345 (BTL)", text(screen, R.id.tFirstLineDescription));
        assertEquals("BZD $20.00", text(screen, R.id.tFirstLineAmount));
        assertEquals("Total", text(screen, R.id.tSecondLineDescription));
        assertEquals(View.GONE, screen.findViewById(R.id.lThirdLineLayout).getVisibility());
        // A bank transfer adds no service fee, so the Total line follows the single top up
        // directly.
        assertEquals("Total to transfer: BZD $20.00", text(screen, R.id.tSummary));
        assertEquals("awaiting transfer", server.orderStatus(5001));
        // Record type 3 marks an order awaiting transfer; after the report, colour code 1 marks it
        // processing.
        assertEquals(3, menuRow().getInt("recordtype"));

        reportTransfer(screen, "Thank you! We will complete your order (Top up to 601-2345) as soon as your transfer of "
                + "BZD $20.00 reaches our account.");
        assertEquals("processing", server.orderStatus(5001));
        assertEquals(1, menuRow().getInt("colorcode"));
    }

    @Test
    public void fromAPendingOrdersId() throws Exception {
        registerUser();
        // A pending bank-transfer gift card, as PurchaseGiftCard leaves it.
        int orderId = call("validate-submit-gift-card", "giftcardtypeid", "11", "paymentmethod", "3").getInt("validationid");
        JSONObject row = menuRow();
        assertEquals(3, row.getInt("recordtype"));

        Intent intent = new Intent(app, ValidationBankTransfer.class).putExtra("fromtype", 2).putExtra("id", row.getInt("id"));
        ValidationBankTransfer screen = Robolectric.buildActivity(ValidationBankTransfer.class, intent).setup().get();
        // With fromtype 2 the screen loads the order from the server, so the layout appears only
        // after that request.
        waitFor(() -> screen.findViewById(R.id.rMain).getVisibility() == View.VISIBLE);
        assertTrue(text(screen, R.id.tTopMessage).startsWith("Please transfer exactly "));
        assertTrue(text(screen, R.id.tTopMessage).contains("Heritage Bank, account 444-555-666"));
        assertTrue(text(screen, R.id.tFirstLineDescription).startsWith("Google Play gift card"));
        screen.findViewById(R.id.tExplanation).performClick();
        assertTrue(waitForDialog(screen.tanaDialog, 1).startsWith("A bank transfer has no service fee."));
        screen.tanaDialog.button1.performClick();

        // The expected text is built from the screen's own lines, because the gift card's name and
        // price come from the catalogue.
        reportTransfer(screen, "Thank you! We will complete your order (" + text(screen, R.id.tFirstLineDescription)
                + ") as soon as your transfer of " + text(screen, R.id.tFirstLineAmount) + " reaches our account.");
        assertEquals("processing", server.orderStatus(orderId));
        // Once reported, the row takes the order's own kind, 4 for a gift card, instead of 3.
        assertEquals(4, menuRow().getInt("recordtype"));
    }

    @Test
    public void loadErrors() throws Exception {
        registerUser();
        Intent intent = new Intent(app, ValidationBankTransfer.class).putExtra("fromtype", 2).putExtra("id", 9999);
        ValidationBankTransfer screen = Robolectric.buildActivity(ValidationBankTransfer.class, intent).setup().get();
        // A refused load shows a dialog and leaves the content hidden with the spinner gone; Ok
        // then closes the screen.
        assertEquals("This bank transfer could not be found.", waitForDialog(screen.tanaDialog, 2));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rMain).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pLoading).getVisibility());
        screen.tanaDialog.button1.performClick();
        assertTrue(screen.isFinishing());

        // A failed request: the inline message and Retry instead.
        server.stop();
        // The same Intent against a stopped server gives the inline message and Retry instead of a
        // dialog.
        ValidationBankTransfer offline = Robolectric.buildActivity(ValidationBankTransfer.class, intent).setup().get();
        waitFor(() -> offline.bRetry.getVisibility() == View.VISIBLE);
        assertTrue(offline.tMessage.getText().toString().startsWith("An internet connection is needed."));
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.rMain).getVisibility());
    }
}
