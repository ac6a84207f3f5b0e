/*
 * Drives the MainMenu activity under Robolectric against the stub server held in server. It covers
 * registration, menu loading, the retry paths, how rows render and what each row click starts.
 * Each test first seeds server state through call(...) or shared preferences, then builds the
 * activity and waits for menuHasBeenLoaded before reading rows. Rows are reached by scrolling the
 * RecyclerView to a position and idling the main looper, so titles() lays out every row in turn
 * and a row is found by the index of its title in that list. Clicks are checked through the next
 * started intent, and dialogs through waitForDialog with the mode the dialog is expected to reach.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

public class MainMenuTest extends AppTestBase {
    /**
     * Top-up request body for validate-submit-top-up: one BZD 20 top-up to 6221234, saved as a
     * favorite named Mum, which is why a Mum row appears under Favorites and order titles read
     * 622-1234.
     */
    static final String TOP_UP = "{\"topups\":[{\"phonenumber\":\"6221234\",\"bzdamount\":\"20\",\"setfavorite\":\"1\",\"favoritedescription\":\"Mum\"}]}";

    /**
     * Set only by start(), so a test can pause and resume that same activity to make it reload;
     * tests that build the activity directly leave it untouched.
     */
    private ActivityController<MainMenu> controller;

    private MainMenu start() throws Exception {
        controller = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu menu = controller.get();
        // Blocks until the menu request has completed; reading rows right after setup() could see
        // the list before the server answered.
        waitFor(() -> menu.menuHasBeenLoaded);
        return menu;
    }

    private TextView title(View row) {
        return row.findViewById(R.id.tText1);
    }

    /** Each row laid out in turn (scrolled to), with its title; the views are recycled as it scrolls on. */
    private View row(MainMenu menu, int position) {
        menu.rView.scrollToPosition(position);
        // Idling the main looper runs the pending layout pass, so the view holder for that
        // position exists; without it findViewHolderForAdapterPosition would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return menu.rView.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles(MainMenu menu) {
        List<String> titles = new ArrayList<>();
        // Walks every adapter position instead of reading child views, because only the rows on
        // screen have views at any time; each title is read right after its row is laid out,
        // before scrolling can recycle it.
        for (int i = 0; i < menu.rView.getAdapter().getItemCount(); i++) titles.add(title(row(menu, i)).getText().toString());
        return titles;
    }

    private View row(MainMenu menu, String text) {
        // If text is not a title, indexOf gives -1, no view holder is found and the lookup fails
        // with a NullPointerException, so a misspelled title shows up as an error rather than as a
        // click on the wrong row.
        return row(menu, titles(menu).indexOf(text));
    }

    private Intent click(MainMenu menu, String text) {
        row(menu, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return nextStartedActivity();
    }

    private Intent startedActivity(Class<?> screen) throws Exception {
        // Used where the activity is started only after a server round trip: it polls until an
        // intent is queued, then asserts which screen that intent targets.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = nextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @Test
    public void firstStartRegistersAsksForNotificationsAndSendsToken() throws Exception {
        MainMenu menu = start();
        // On a first start the app registers a new user, which the fresh stub numbers 1001, and
        // stores the id under userid in appData so later starts reuse it.
        assertEquals(1001, (int) app.userId);
        assertEquals(1001, app.getSharedPreferences("appData", Context.MODE_PRIVATE).getInt("userid", 0));
        assertFalse(menu.tanaDialog.dialog.isShowing());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(menu).getLastRequestedPermission().requestedPermissions);
        // The token upload runs asynchronously after registration, so the test polls until the
        // server holds the same token for user 1001.
        waitFor(() -> token().equals(server.deviceToken(1001)));
    }

    @Test
    public void laterStartUpdatesTheUserAndRefreshesItsToken() throws Exception {
        // Registers a user directly on the server and stores its id, so MainMenu finds an existing
        // user and takes the update path instead of registering.
        int id = call("update-user", "updatemode", "1").getInt("userid");
        app.getSharedPreferences("appData", Context.MODE_PRIVATE).edit().putInt("userid", id).commit();
        MainMenu menu = start();
        assertEquals(id, (int) app.userId);
        assertNull(menu.tanaDialog.dialog);
        assertNull(shadowOf(menu).getLastRequestedPermission());
        waitFor(() -> token().equals(server.deviceToken(id)));
        // The next registration returns id + 1 (1002 after 1001), which shows that the start
        // itself added no user.
        assertEquals(id + 1, call("update-user", "updatemode", "1").getInt("userid")); // no user was added
    }

    @Test
    public void failedRegistrationShowsRetryDialogAndRetryRegisters() throws Exception {
        // Points serverip at a path the stub does not serve, so registration gets an answer but
        // fails and the dialog reports error code 3.
        app.getSharedPreferences("appData", Context.MODE_PRIVATE).edit().putString("serverip", server.baseUrl() + "none/").commit();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertEquals("We encountered an error while trying to load the application. Error code 3. Please try again.",
                waitForDialog(menu.tanaDialog, 1));
        assertEquals("Retry", menu.tanaDialog.button1.getText().toString());

        server.stop();
        // With the server stopped, Retry now fails to connect; the same dialog switches to the
        // offline text and stays in mode 1, so Retry is still offered.
        menu.tanaDialog.button1.performClick();
        waitFor(() -> menu.tanaDialog.text.getText().toString().startsWith("An internet connection is needed."));
        assertEquals(1, menu.tanaDialog.mode);

        // A fresh stub on port 0 gets a free port and so a new base URL; the preference must be
        // rewritten before the second Retry, which then registers as 1001 on the new server.
        server = StubServer.start(0);
        app.getSharedPreferences("appData", Context.MODE_PRIVATE).edit().putString("serverip", server.baseUrl()).commit();
        menu.tanaDialog.button1.performClick();
        waitFor(() -> menu.menuHasBeenLoaded);
        assertEquals(1001, (int) app.userId);
        assertFalse(menu.tanaDialog.dialog.isShowing());
    }

    @Test
    public void failedMenuLoadShowsServerMessageAndRetryLoadsIt() throws Exception {
        // A stored id that the fresh stub does not know makes the menu request fail; the server's
        // own message is shown inline with bRetry instead of in a dialog.
        app.getSharedPreferences("appData", Context.MODE_PRIVATE).edit().putInt("userid", 1001).commit();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        waitFor(() -> menu.bRetry.getVisibility() == View.VISIBLE);
        assertEquals("We could not find your account. Please restart the app.", menu.tMessage.getText().toString());

        // Registering now creates user 1001 on the server, so the same stored id becomes valid and
        // Retry succeeds without restarting the activity.
        call("update-user", "updatemode", "1"); // the server now has user 1001
        menu.bRetry.performClick();
        waitFor(() -> menu.menuHasBeenLoaded);
        assertEquals(View.GONE, menu.bRetry.getVisibility());
        assertEquals(View.VISIBLE, menu.rView.getVisibility());
    }

    @Test
    public void menuShowsSectionsRedServerTitlesAndRowsOpenTheirScreens() throws Exception {
        registerUser();
        // Seeds each kind of incomplete order: processing is a submitted bank-transfer top-up,
        // giftCard a submitted gift-card order, and awaiting a top-up still waiting for its
        // transfer; the message adds the unread reply counted on the menu.
        int processing = call("validate-submit-top-up", "topups", TOP_UP, "paymentmethod", "2").getInt("validationid");
        call("submit-bank-transfer", "validationid", "" + processing);
        int giftCard = call("validate-submit-gift-card", "giftcardtypeid", "11", "paymentmethod", "2").getInt("validationid");
        call("submit-bank-transfer", "validationid", "" + giftCard);
        int awaiting = call("validate-submit-top-up", "topups", TOP_UP, "paymentmethod", "2").getInt("validationid");
        call("submit-message", "messagetext", "Hello");

        MainMenu menu = start();
        // Incomplete orders are listed newest first (awaiting, giftCard, processing), followed by
        // the main options with their counted notices, the favorites and the remaining options.
        assertEquals(List.of("Incomplete Orders", "Bank transfer for Top up to 622-1234", "Google Play gift card USD $10",
                "Top up to 622-1234", "Main Options", "Perform Top Up", "Purchase Gift Card", "1 order awaits your bank transfer",
                "You have 1 unread message", "Favorites", "Mum", "More Options", "See Demo", "Settings", "New promotions",
                "Rate Our App", "Share", "About Us"), titles(menu));
        for (String red : List.of("1 order awaits your bank transfer", "You have 1 unread message", "New promotions"))
            assertEquals(Color.RED, title(row(menu, red)).getCurrentTextColor());
        assertNotEquals(Color.RED, title(row(menu, "Settings")).getCurrentTextColor());

        Intent intent = click(menu, "Bank transfer for Top up to 622-1234");
        // An order still awaiting its transfer opens ValidationBankTransfer with fromtype 2, while
        // submitted orders open TransactionDetail with type 4 for a gift card and type 1 for a
        // top-up.
        assertEquals(ValidationBankTransfer.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("fromtype", 0));
        assertEquals(awaiting, intent.getIntExtra("id", 0));
        intent = click(menu, "Google Play gift card USD $10");
        assertEquals(TransactionDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("type", 0));
        assertEquals(giftCard, intent.getIntExtra("id", 0));
        intent = click(menu, "Top up to 622-1234");
        assertEquals(1, intent.getIntExtra("type", 0));
        assertEquals(processing, intent.getIntExtra("id", 0));

        String[][] screens = {{"Perform Top Up", PerformTopUp.class.getName()}, {"Purchase Gift Card", PurchaseGiftCard.class.getName()},
                {"1 order awaits your bank transfer", History.class.getName()}, {"You have 1 unread message", Messages.class.getName()},
                {"Settings", Settings.class.getName()}, {"New promotions", Promotions.class.getName()}, {"About Us", EcbWebView.class.getName()}};
        for (String[] screen : screens) {
            intent = click(menu, screen[0]);
            assertEquals(screen[1], intent.getComponent().getClassName());
        }
        // After the loop, intent holds the About Us click, the last pair, so these extras are the
        // URL and web mode passed to EcbWebView.
        assertEquals("https://www.acmetopup.example", intent.getStringExtra("url"));
        assertEquals(1, intent.getIntExtra("webmode", 0));

        assertEquals("https://www.acmetopup.example/bank-transfer-demo", click(menu, "See Demo").getDataString());
        assertEquals("market://details?id=com.zallerex.ecreditbelize", click(menu, "Rate Our App").getDataString());
        // The Share row's started intent carries the send intent under EXTRA_INTENT, and that
        // inner intent carries the shared text.
        Intent share = click(menu, "Share").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.shareText, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(app.shareText.contains("Acme Topup"));

        // Feeds the About Us intent into an actual EcbWebView to check its title, the URL it loads
        // and the loading dialog.
        EcbWebView web = Robolectric.buildActivity(EcbWebView.class, click(menu, "About Us")).setup().get();
        assertEquals("About Us", web.getTitle().toString());
        assertEquals("https://www.acmetopup.example", shadowOf(web.myWebView).getLastLoadedUrl());
        assertEquals("Loading...", web.tanaDialog.text.getText().toString());
        web.new MyTimerTask().run(); // what its 10-second Timer runs, without the wait
        assertEquals("There was an error loading the screen. Please check the internet connection and try again later.",
                waitForDialog(web.tanaDialog, 2));
        web.tanaDialog.button1.performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void topUpFavoriteValidatesAndOneClickAsksFirst() throws Exception {
        // The favorite's order was placed with bank transfer, but the setting is then switched to
        // payment method 1; the stub numbers orders from 5001, so the first order made from the
        // favorite is 5002.
        registerUser();
        call("validate-submit-top-up", "topups", TOP_UP, "paymentmethod", "2");
        call("update-setting", "paymentmethod", "1");
        MainMenu menu = start();

        // A top-up favorite validates on the server before anything is started, which is why
        // startedActivity polls; the new order stays unpaid.
        row(menu, "Mum").performClick();
        ValidationItem item = (ValidationItem) startedActivity(Validation.class).getSerializableExtra("validationitem");
        assertEquals(5002, item.validationid);
        assertEquals("unpaid", server.orderStatus(5002));

        // With bank transfer as the setting, the same favorite opens ValidationBankTransfer with
        // fromtype 1 and the validation response passed as a JSON string.
        call("update-setting", "paymentmethod", "2");
        row(menu, "Mum").performClick();
        Intent intent = startedActivity(ValidationBankTransfer.class);
        assertEquals(1, intent.getIntExtra("fromtype", 0));
        assertEquals(5003, new JSONObject(intent.getStringExtra("jsonstring")).getInt("validationid"));

        call("update-setting", "paymentmethod", "2", "oneclickorder", "Y");
        // One-click ordering takes effect only once the menu reloads on resume, so the test waits
        // for oneClickOrder to become 1 before clicking.
        controller.pause().resume();
        waitFor(() -> menu.oneClickOrder == 1);
        row(menu, "Mum").performClick();
        // In one-click mode the click asks for confirmation in mode 4, and confirming submits at
        // once and reports in mode 5, leaving order 5004 done.
        assertEquals("Are you sure you want to perform this top up?", waitForDialog(menu.tanaDialog, 4));
        menu.tanaDialog.button1.performClick();
        assertEquals("Thank you! Your order (Top up to 622-1234, BZD $20.00) is done.", waitForDialog(menu.tanaDialog, 5));
        assertEquals("done", server.orderStatus(5004));
    }

    @Test
    public void refusedFavoriteIsShownWhileAMenuReloadRuns() throws Exception {
        registerUser();
        call("validate-submit-top-up", "topups", TOP_UP, "paymentmethod", "2");
        MainMenu menu = start();

        // Both requests wait for the server: the reload from onResume, then the favorite, which
        // is refused as the user has no payment method to pay it with.
        synchronized (server) {
            controller.pause().resume();
            row(menu, "Mum").performClick();
        }
        // Once the lock is released both requests complete; the refusal must still reach the
        // dialog while the reload replaces the menu, and no screen may be started.
        waitFor(() -> menu.tanaDialog.text.getText().toString().startsWith("You did not select a payment method"));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void billPayFavoriteOpensFilledAndFavoriteIsRemoved() throws Exception {
        registerUser();
        // A bill-pay order for company 1, saved as the favorite Light bill and paid by PayPal,
        // gives the menu one bill-pay favorite row.
        int order = call("validate-submit-bill-pay", "company", "1", "bzdamount", "50", "detail1", "12345",
                "setfavorite", "1", "favoritedescription", "Light bill").getInt("validationid");
        call("submit-paypal-payment", "validationid", "" + order, "paypalid", "PAY-1");
        MainMenu menu = start();

        // A bill-pay favorite does not validate on click; it opens PerformBillPay with a
        // FavoriteItem carrying the company code, the company name, detail1 and the label.
        Intent intent = click(menu, "Light bill");
        assertEquals(PerformBillPay.class.getName(), intent.getComponent().getClassName());
        FavoriteItem item = (FavoriteItem) intent.getSerializableExtra("favoriteitem");
        assertEquals(1, (int) item.companyCode);
        assertEquals("Belize Electricity Limited", item.companyDescription);
        assertEquals("12345", item.detail1);
        assertEquals("Light bill", item.description);

        row(menu, "Light bill").findViewById(R.id.iRemove).performClick();
        // The remove icon inside the row asks in mode 2 before anything is deleted.
        assertEquals("Are you sure you want to remove this favorite?", waitForDialog(menu.tanaDialog, 2));
        menu.tanaDialog.button1.performClick();
        waitFor(() -> "Favorite removed".equals(ShadowToast.getTextOfLatestToast()));
        // After removal the menu reloads: the row goes, and with no favorites left the Favorites
        // heading is dropped too, which the server confirms for type 2.
        waitFor(() -> !titles(menu).contains("Light bill"));
        assertFalse(titles(menu).contains("Favorites"));
        assertEquals("N", call("load-favorites-check", "type", "2").getString("hasfavorite"));
    }
}
