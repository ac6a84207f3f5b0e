/*
 * Exercises ChooseFromFavorite opened from PerformTopUp's first input row, using favorites created
 * on the stub server through a validate call. Ticked rows go back either by Edit, which accepts
 * exactly one favorite and fills the input row, or by Add to cart, which fills the cart. Results
 * are passed back by hand with receiveResult, because the test carries the picker's result intent
 * to PerformTopUp itself. The error messages for nothing ticked and for too many ticked are
 * checked as well.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class ChooseFromFavoriteTest extends AppTestBase {

    /** Two top-up favorites, saved as a bank-transfer order saves them. */
    private void arrangeFavorites() throws Exception {
        // Each entry sets setfavorite 1 with a description, and the tests expect Mom at position 0
        // and Dad at position 1.
        call("validate-submit-top-up", "paymentmethod", "2",
                "topups", "{'topups':[{'phonenumber':6221234,'bzdamount':10,'setfavorite':1,'favoritedescription':'Mom'},"
                        + "{'phonenumber':6521234,'bzdamount':25,'setfavorite':1,'favoritedescription':'Dad'}]}");
    }

    private ChooseFromFavorite choose(Intent intent) throws Exception {
        ChooseFromFavorite c = Robolectric.buildActivity(ChooseFromFavorite.class, intent).setup().get();
        // Position 1 having a view holder means both favorites are bound before any row is ticked.
        waitFor(() -> c.rView.findViewHolderForAdapterPosition(1) != null);
        return c;
    }

    /**
     * performClick toggles the box, so ticking the same row twice would untick it.
     */
    private CheckBox tick(ChooseFromFavorite c, int position) {
        CheckBox box = c.rView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cText1);
        box.performClick();
        return box;
    }

    private void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text contains the string; get(0) throws if nothing matches,
        // which fails the test.
        found.get(0).performClick();
    }

    @Test
    public void editFillsTheInputRowAndAddToCartFillsTheCart() throws Exception {
        registerUser();
        PerformTopUp a = Robolectric.buildActivity(PerformTopUp.class, new Intent(app, PerformTopUp.class)).setup().get();
        waitFor(() -> a.findViewById(R.id.rTopUpRow1) != null);
        View row = a.findViewById(R.id.rTopUpRow1);
        // With no favorites yet, the app shows a mode 1 message instead of starting the picker.
        click(row, "Favorites");
        assertEquals("You do not have any favorites.", waitForDialog(a.tanaDialog, 1));
        a.tanaDialog.button1.performClick();

        arrangeFavorites();
        click(row, "Favorites");
        Intent[] request = new Intent[1];
        // The array lets the lambda keep the intent once seen, since each getNextStartedActivity
        // call consumes it.
        waitFor(() -> request[0] != null || (request[0] = nextStartedActivity()) != null);
        assertEquals(ChooseFromFavorite.class.getName(), request[0].getComponent().getClassName());
        assertEquals(1, request[0].getIntExtra("type", 0));

        ChooseFromFavorite c = choose(request[0]);
        CheckBox mom = tick(c, 0);
        assertEquals("Mom", mom.getText().toString());
        // The number 6221234 is shown as 622-1234, and the amount 10 as BZD $10.00.
        assertEquals("622-1234 for BZD $10.00", ((TextView) ((View) mom.getParent()).findViewById(R.id.tText2)).getText().toString());
        click(c.findViewById(R.id.lButtonLayout), "Edit");
        assertTrue(c.isFinishing());
        // Delivers the picker's result intent to PerformTopUp's onActivityResult.
        shadowOf(a).receiveResult(request[0], Activity.RESULT_OK, shadowOf(c).getResultIntent());
        assertEquals("6221234", ((EditText) a.findViewById(R.id.ePhoneNumber)).getText().toString());
        assertEquals("10", ((EditText) a.findViewById(R.id.eAmount)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.cSetFavorite)).isChecked());
        TextView description = a.findViewById(R.id.tFavorite);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("with a description of Mom", description.getText().toString());

        // Builds a new picker from the same intent, so the earlier tick is not carried over.
        c = choose(request[0]);
        tick(c, 0);
        tick(c, 1);
        click(c.findViewById(R.id.lButtonLayout), "Add to cart");
        shadowOf(a).receiveResult(request[0], Activity.RESULT_OK, shadowOf(c).getResultIntent());
        // Scrolling to position 3 binds every row, so the header at position 1 can be read; its
        // total is 10 + 25 = 35.
        waitFor(() -> a.rAdapter.getItemCount() == 4);
        a.rView.scrollToPosition(3);
        waitFor(() -> a.rView.findViewHolderForAdapterPosition(3) != null);
        View header = a.rView.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("2 top ups for BZD $35.00", ((TextView) header.findViewById(R.id.tText2)).getText().toString());
    }

    @Test
    public void editAndCartNeedTickedFavoritesAndEditOnlyOne() throws Exception {
        registerUser();
        arrangeFavorites();
        ChooseFromFavorite c = choose(new Intent(app, ChooseFromFavorite.class).putExtra("type", 1));
        View buttons = c.findViewById(R.id.lButtonLayout);
        click(buttons, "Edit");
        assertEquals("You have not selected any favorite.", waitForDialog(c.tanaDialog, 1));
        c.tanaDialog.button1.performClick();
        click(buttons, "Add to cart");
        assertEquals("You have not selected any favorite.", waitForDialog(c.tanaDialog, 1));
        c.tanaDialog.button1.performClick();
        tick(c, 0);
        tick(c, 1);
        click(buttons, "Edit");
        assertEquals("You can only select one favorite to edit.", waitForDialog(c.tanaDialog, 1));
        // The one-favorite rule is enforced by refusing: the picker stays open instead of
        // returning.
        assertFalse(c.isFinishing());
    }
}
