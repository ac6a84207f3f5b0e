/*
 * Drives the PerformTopUp activity under Robolectric against the stub server. Each test fills the
 * phone, amount and payment-method inputs, optionally adds a favorite description, a future date
 * or cart items, and then presses Pay. The tests check which screen starts next and the extras it
 * carries, the one-click confirm dialog, the input-check messages, a server refusal against a
 * failed request, and the cart rows in the activity's RecyclerView. The helpers share the current
 * activity in a and the last started intent in next, so open() must run before any view helper,
 * and started() must run before next is read.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

public class PerformTopUpTest extends AppTestBase {
    /**
     * The activity under test; open() replaces it, so every helper acts on the screen opened most
     * recently.
     */
    PerformTopUp a;
    /**
     * Set by started(); assertions on extras such as fromtype read it only after that call.
     */
    Intent next;

    private void open() throws Exception {
        // setup() takes the activity through its start-up callbacks, and the wait holds until the
        // payment-method spinner is in the layout, which the other helpers need.
        a = Robolectric.buildActivity(PerformTopUp.class, new Intent(app, PerformTopUp.class)).setup().get();
        waitFor(() -> v(R.id.sPaymentMethod) != null);
    }

    /**
     * Generic, so callers can assign the result to EditText, Spinner or TextView; it returns null
     * while the view is not in the layout.
     */
    private <T extends View> T v(int id) { return a.findViewById(id); }

    private void type(String phone, String amount) {
        ((EditText) v(R.id.ePhoneNumber)).setText(phone);
        ((EditText) v(R.id.eAmount)).setText(amount);
    }

    private void method(int position) throws Exception {
        ((Spinner) v(R.id.sPaymentMethod)).setSelection(position);
        // The condition is already true, so this only gives waitFor's own processing one pass
        // after the selection changes.
        waitFor(() -> true);
    }

    /**
     * Ticks the favorite box, opens the description dialog from tFavorite, types the text and
     * presses the dialog's first button; the label then reads "with a description of " followed by
     * the text.
     */
    private void describe(String text) {
        v(R.id.cSetFavorite).performClick();
        v(R.id.tFavorite).performClick();
        a.tanaInputDialog.eInput.setText(text);
        a.tanaInputDialog.dialog.findViewById(R.id.bDialogButton1).performClick();
    }

    private String text(int id) { return ((TextView) v(id)).getText().toString(); }

    private String spinnerText() { return ((Spinner) v(R.id.sPaymentMethod)).getSelectedItem().toString(); }

    @Test
    public void topUpOpensBankTransferOrValidation() throws Exception {
        registerUser();
        open();
        // With no saved payment method, the spinner shows the class's own placeholder string.
        assertEquals(PerformTopUp.comboBoxString, spinnerText());
        assertEquals("Pay", text(R.id.bPay));

        type("6221234", "10");
        // Position 2 is a bank transfer, so Pay later starts ValidationBankTransfer; position 1,
        // used for the second order, leads to Validation instead.
        method(2);
        describe("Mom");
        assertEquals("with a description of Mom", text(R.id.tFavorite));

        LocalDate day = LocalDate.now().plusDays(3);
        v(R.id.cSetFutureDate).performClick();
        v(R.id.tFutureDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker takes a zero-based month, so getMonthValue() minus one is passed; March,
        // month 3, goes in as 2.
        picker.getDatePicker().updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // EEE and MMM give three-letter day and month names and d an unpadded day; Locale.US keeps
        // the names in English whatever the JVM's locale is.
        String on = "on " + day.format(DateTimeFormatter.ofPattern("EEE MMM d", Locale.US));
        assertEquals(on, text(R.id.tFutureDate));

        v(R.id.bPay).performClick();
        assertEquals(ValidationBankTransfer.class.getName(), started().getComponent().getClassName());
        assertEquals(1, next.getIntExtra("fromtype", 0));
        JSONObject answer = new JSONObject(next.getStringExtra("jsonstring"));
        // The phone 6221234 comes back hyphenated as 622-1234 with its carrier in brackets, and
        // the future-date label is added at the end.
        assertEquals("Top up 622-1234 (BTL) " + on, answer.getString("firstlinedescription"));
        // The first order in this test is 5001, and the second one further down is 5002.
        assertEquals("awaiting transfer", server.orderStatus(5001));
        // The favorite saved with the order is read back from the server, so it shows that the
        // description was stored and not just displayed.
        JSONObject favorites = call("load-favorites", "type", "1");
        assertEquals("Mom", favorites.getJSONArray("favoritearray").getJSONObject(0).getString("description"));

        // A fresh activity for a second order, paid with position 1; its intent carries a
        // ValidationItem instead of a JSON string.
        open();
        type("6521234", "20");
        method(1);
        v(R.id.bPay).performClick();
        assertEquals(Validation.class.getName(), started().getComponent().getClassName());
        assertEquals(5002, ((ValidationItem) next.getSerializableExtra("validationitem")).validationid);
    }

    private Intent started() throws Exception {
        // Cleared first, so the wait cannot return an intent left over from an earlier call.
        next = null;
        // The field is assigned inside the lambda because a lambda cannot assign a local variable.
        waitFor(() -> (next = nextStartedActivity()) != null);
        return next;
    }

    @Test
    public void oneClickConfirmsThenOkReturnsToMainMenu() throws Exception {
        registerUser();
        // Saving one-click and payment method 3 before opening makes the screen preselect Heritage
        // Bank and label the button "1 CLICK PAY".
        call("update-setting", "oneclickorder", "Y", "paymentmethod", "3");
        open();
        assertEquals("Bank transfer: Heritage Bank", spinnerText());
        assertEquals(3, ((Spinner) v(R.id.sPaymentMethod)).getCount());
        assertEquals("1 CLICK PAY", text(R.id.bPay));
        type("6921234", "15");
        v(R.id.bPay).performClick();
        assertEquals("Are you sure you want to perform this top up?", waitForDialog(a.tanaDialog, 6));
        a.tanaDialog.button1.performClick();
        // The message shows the phone hyphenated and the amount with two decimals: 15 becomes BZD
        // $15.00.
        assertTrue(waitForDialog(a.tanaDialog, 5).startsWith("Thank you! Your order (Top up to 692-1234, BZD $15.00) is done."));
        assertEquals("done", server.orderStatus(5001));
        a.tanaDialog.button1.performClick();
        assertEquals(MainMenu.class.getName(), started().getComponent().getClassName());
        // Pressing Ok after success starts MainMenu and finishes this screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void inputChecksStopThePayment() throws Exception {
        registerUser();
        open();
        // With an empty form, each missing field adds its own sentence ending in a space, and all
        // of them appear in one dialog.
        v(R.id.bPay).performClick();
        assertEquals("You did not enter a phone number. You did not enter an amount. You did not select a payment method. ",
                waitForDialog(a.tanaDialog, 1));
        // The hyphen in the phone and the x in the amount each fail the numeric check, again
        // reported together.
        type("622-1234", "1x");
        method(1);
        v(R.id.bPay).performClick();
        assertEquals("The phone number entered must contain only numeric characters. The amount entered must contain only numeric characters. ",
                waitForDialog(a.tanaDialog, 1));
        type("6221234", "10");
        // Future date is ticked but no date is picked, which stops the payment with its own
        // message.
        v(R.id.cSetFutureDate).performClick();
        v(R.id.bPay).performClick();
        assertEquals("This top up is set to occur in the future but no date has been selected.", waitForDialog(a.tanaDialog, 1));
        // The second click unticks future date, so only the favorite without a description is left
        // to report.
        v(R.id.cSetFutureDate).performClick();
        v(R.id.cSetFavorite).performClick();
        v(R.id.bPay).performClick();
        assertTrue(waitForDialog(a.tanaDialog, 2).startsWith("This top is set as a favorite but"));
        // The second button closes the dialog, and none of these checks has sent
        // validate-submit-top-up.
        a.tanaDialog.button2.performClick();
        assertFalse(a.tanaDialog.dialog.isShowing());
        assertFalse(server.calls().contains("validate-submit-top-up"));
        // cart(0) skips the row wait because the favorite question comes up again; its first
        // button accepts it and the item is added.
        cart(0);
        waitForDialog(a.tanaDialog, 2);
        a.tanaDialog.button1.performClick();
        // One item gives three rows: the form in row 0, the summary in row 1 and the item in row
        // 2.
        waitFor(() -> a.rAdapter.getItemCount() == 3);
        assertEquals("Set as a favorite. To be processed immediately.", rowText(2, R.id.tText2));
    }

    @Test
    public void serverErrorShowsOkAndFailedRequestShowsRetry() throws Exception {
        registerUser();
        open();
        // 300 is above the server's range of BZD 5 to 200, which the server refuses with an
        // Ok-only dialog.
        type("6221234", "300");
        method(1);
        v(R.id.bPay).performClick();
        assertEquals("The amount for 622-1234 is not valid. A top up must be from BZD 5 to BZD 200.", waitForDialog(a.tanaDialog, 1));
        assertEquals("Ok", a.tanaDialog.button1.getText().toString());
        assertEquals(View.INVISIBLE, a.tanaDialog.button2.getVisibility());
        a.tanaDialog.button1.performClick();
        // With the server stopped, the same Pay fails as a request and offers Retry and Cancel
        // instead of Ok.
        server.stop();
        v(R.id.bPay).performClick();
        assertTrue(waitForDialog(a.tanaDialog, 3).startsWith("An internet connection is needed."));
        assertEquals("Retry", a.tanaDialog.button1.getText().toString());
        assertEquals("Cancel", a.tanaDialog.button2.getText().toString());
    }

    @Test
    public void cartAddsRemovesAndPaysInOneRequest() throws Exception {
        registerUser();
        open();
        type("6221234", "10");
        method(2);
        // Each added item adds one row, so the counts run 3, 4 and 5 for one, two and three items.
        cart(3);
        type("6521234", "25");
        describe("Dad");
        method(2);
        cart(4);
        type("6721234", "5");
        method(2);
        cart(5);
        // The summary adds the three amounts: 10 + 25 + 5 = BZD $40.00.
        assertEquals("3 top ups for BZD $40.00", rowText(1, R.id.tText2));
        assertEquals("Set as a favorite with a description of Dad. To be processed immediately.", rowText(3, R.id.tText2));

        // Removing row 2 drops the first item of 10, leaving 25 + 5 = 30, and 652-1234 moves up
        // into row 2.
        row(2).findViewById(R.id.iRemove).performClick();
        waitFor(() -> a.rAdapter.getItemCount() == 4);
        assertEquals("2 top ups for BZD $30.00", rowText(1, R.id.tText2));
        assertEquals("652-1234 for $25.00", rowText(2, R.id.tText1));
        method(2);
        v(R.id.bPay).performClick();
        // Both cart items come back in one answer, one per description line, with their total.
        JSONObject answer = new JSONObject(started().getStringExtra("jsonstring"));
        assertEquals("Top up 652-1234 (Smart)", answer.getString("firstlinedescription"));
        assertEquals("Top up 672-1234 (BTL)", answer.getString("secondlinedescription"));
        assertEquals("BZD $30.00", answer.getString("thirdlineamount"));
        assertEquals(1, server.calls().stream().filter("validate-submit-top-up"::equals).count());

        // Removing all items leaves only the form row.
        row(1).findViewById(R.id.iRemoveAll).performClick();
        waitFor(() -> a.rAdapter.getItemCount() == 1);
    }

    private void cart(int count) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its visible text inside row 0, the form row.
        row(0).findViewsWithText(found, "Add to cart", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // A count of 0 skips the wait, for calls where a dialog appears instead of a new row;
        // otherwise the wait also holds until the form's phone field is back.
        if (count > 0) waitFor(() -> a.rAdapter.getItemCount() == count && v(R.id.ePhoneNumber) != null);
    }

    private View row(int position) throws Exception {
        // RecyclerView keeps view holders only for rows on screen, so the row is scrolled into
        // view before findViewHolderForAdapterPosition can return it.
        a.rView.scrollToPosition(position);
        waitFor(() -> a.rView.findViewHolderForAdapterPosition(position) != null);
        return a.rView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) throws Exception { return ((TextView) row(position).findViewById(id)).getText().toString(); }
}
