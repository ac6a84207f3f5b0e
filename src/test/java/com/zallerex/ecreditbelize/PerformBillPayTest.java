/*
 * Exercises the PerformBillPay form under Robolectric: choosing a company reshapes the inputs, and
 * a favorite can be passed in, picked from ChooseFromFavorite or created on the form. Paying
 * validates the order against the stub server. Tests open the form through open(), which waits for
 * rMain, and drive it with press(), which clicks a view found by its text. pay() presses the
 * PayPal button and returns the dialog text once the dialog reaches a given mode, so local checks
 * (mode 1) and failed requests (mode 3) are told apart by mode and buttons.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class PerformBillPayTest extends AppTestBase {

    private PerformBillPay open(FavoriteItem favorite) throws Exception {
        Intent intent = new Intent(app, PerformBillPay.class);
        if (favorite != null) intent.putExtra("favoriteitem", favorite);
        PerformBillPay a = Robolectric.buildActivity(PerformBillPay.class, intent).setup().get();
        // Waits until rMain is visible before returning, so no field is touched before the form is
        // shown.
        waitFor(() -> a.rMain.getVisibility() == View.VISIBLE);
        return a;
    }

    private static void press(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on a substring, so the first match in
        // tree order is clicked; the text must pick out the intended view, and a click that is not
        // handled fails with the text as the message.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, found.get(0).performClick());
    }

    private String pay(PerformBillPay a, int mode) throws Exception {
        press(a, "Pay with PayPal");
        return waitForDialog(a.tanaDialog, mode);
    }

    @Test
    public void payBillWithNewFavoriteOpensValidation() throws Exception {
        registerUser();
        PerformBillPay a = open(null);
        assertEquals(4, a.sCompany.getCount());
        // The amount field stays hidden until a company has been chosen.
        assertEquals(View.GONE, a.eAmount.getVisibility());
        // Choosing position 2 shows a second input with its own hint and help text; the test waits
        // because the change is applied after selection.
        a.sCompany.setSelection(2);
        waitFor(() -> a.eInput2.getVisibility() == View.VISIBLE);
        assertEquals("Name on the bill", a.eInput2.getHint().toString());
        assertEquals("The account number on your water bill", a.tInputSubText1.getText().toString());
        a.eInput1.setText("778899");
        a.eInput2.setText("Ana Cruz");
        a.eAmount.setText("45.50");
        // Ticking set favorite lets the description be entered; the input dialog's first button
        // writes it into the tFavorite line.
        a.cSetFavorite.performClick();
        press(a, "Tap to enter description");
        a.tanaInputDialog.eInput.setText("Water");
        a.tanaInputDialog.dialog.findViewById(R.id.bDialogButton1).performClick();
        assertEquals("with a description of Water", ((TextView) a.findViewById(R.id.tFavorite)).getText().toString());

        press(a, "Pay with PayPal");
        // The dialog closes once validation returns; Validation then receives a ValidationItem of
        // type 2 for order 5001, the stub's first order, which stays unpaid.
        waitFor(() -> !a.tanaDialog.dialog.isShowing());
        Intent next = nextStartedActivity();
        assertEquals(Validation.class.getName(), next.getComponent().getClassName());
        ValidationItem item = (ValidationItem) next.getSerializableExtra("validationitem");
        assertEquals(2, item.type);
        assertEquals(5001, item.validationid);
        assertEquals("Bill payment to Belize Water Services", item.firstlinedescription);
        assertEquals("Name on the bill: Ana Cruz", item.thirdlinedescription);
        assertEquals("unpaid", server.orderStatus(5001));
    }

    @Test
    public void favoritePassedInOrChosenFillsTheForm() throws Exception {
        registerUser();
        // A favorite passed in selects its company by name, fills both inputs and ticks set
        // favorite with its description.
        PerformBillPay a = open(new FavoriteItem(3, "BTL Landline and Internet", "2221234", "home", "Home line"));
        assertEquals("BTL Landline and Internet", a.sCompany.getSelectedItem());
        assertEquals("2221234", a.eInput1.getText().toString());
        assertEquals("home", a.eInput2.getText().toString());
        assertTrue(a.cSetFavorite.isChecked());
        assertEquals("with a description of Home line", ((TextView) a.findViewById(R.id.tFavorite)).getText().toString());

        press(a, "Favorites");
        // With no stored bill-pay favorites, Favorites answers with a mode 1 dialog instead of
        // opening the chooser.
        assertEquals("You do not have any favorites.", waitForDialog(a.tanaDialog, 1));
        a.tanaDialog.button1.performClick();

        // Creates a paid bill-pay favorite on the server as order 5001, so the chooser has exactly
        // one row.
        call("validate-submit-bill-pay", "company", "1", "detail1", "A-55", "bzdamount", "80",
                "setfavorite", "1", "favoritedescription", "Shop");
        call("submit-paypal-payment", "validationid", "5001", "paypalid", "PAY-1");
        press(a, "Favorites");
        waitFor(() -> !a.tanaDialog.dialog.isShowing());
        // The chooser is started for a result with type 2; the test builds the chooser itself from
        // that intent.
        Intent choose = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(2, choose.getIntExtra("type", 0));
        ChooseFromFavorite c = Robolectric.buildActivity(ChooseFromFavorite.class, choose).setup().get();
        waitFor(() -> c.rView.getVisibility() == View.VISIBLE && c.rView.getChildCount() == 1);
        assertEquals(View.GONE, c.buttonLayout.getVisibility());
        c.rView.getChildAt(0).performClick();
        assertTrue(c.isFinishing());
        // The chooser's result intent is handed back to the form by hand, as the form would get it
        // in onActivityResult.
        shadowOf(a).receiveResult(choose, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        // Company 1 shows no second input, so eInput2 becoming GONE signals that the chosen
        // favorite has been applied.
        waitFor(() -> a.eInput2.getVisibility() == View.GONE);
        assertEquals("Belize Electricity Limited", a.sCompany.getSelectedItem());
        assertEquals("A-55", a.eInput1.getText().toString());
        assertEquals("with a description of Shop", ((TextView) a.findViewById(R.id.tFavorite)).getText().toString());
    }

    @Test
    public void checksAndServerRefusalVersusFailedRequest() throws Exception {
        registerUser();
        PerformBillPay a = open(null);
        assertEquals("You did not select a company.", pay(a, 1));
        a.sCompany.setSelection(2);
        waitFor(() -> a.eAmount.getVisibility() == View.VISIBLE);
        a.cSetFavorite.performClick();
        // Every missing field is reported in one dialog, each sentence ending in a space,
        // including the description that the ticked favorite requires.
        assertEquals("You did not enter your account number. You did not enter the name on the bill. "
                + "You did not enter an amount. You did not enter a description for this bill. "
                + "You must do this since you are marking it as a favorite. ", pay(a, 1));
        a.cSetFavorite.performClick();
        a.eInput1.setText("778899");
        a.eInput2.setText("Ana Cruz");
        a.eAmount.setText("0");
        // An amount of 0 passes the empty check but is refused as invalid, in a dialog whose only
        // visible button is Ok.
        assertTrue(pay(a, 1).startsWith("The amount entered is not valid."));
        assertEquals("Ok", a.tanaDialog.button1.getText().toString());
        assertEquals(View.INVISIBLE, a.tanaDialog.button2.getVisibility());

        a.eAmount.setText("20");
        server.stop();
        // With the server stopped, the request fails and a mode 3 dialog offers Retry and Cancel,
        // unlike the single-button check dialog.
        assertTrue(pay(a, 3).startsWith("An internet connection is needed."));
        assertEquals("Retry", a.tanaDialog.button1.getText().toString());
        assertEquals("Cancel", a.tanaDialog.button2.getText().toString());
    }
}
