/*
 * Exercises the History screen against the stub server: pages of ten with a "load more" row,
 * status colors and attention text, which screen a tapped row opens, searching and clearing the
 * search, and recovery when the first page or a later page fails. Orders are set up through call()
 * before History opens, so each test depends on the order in which the server creates them.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;



public class HistoryTest extends AppTestBase {

    /**
     * Each call creates one order holding one BZD 20 top up to the phone number, sent with the
     * given payment method as is.
     */
    private void topUps(int n, String phone, int method) throws Exception {
        for (int i = 0; i < n; i++)
            call("validate-submit-top-up", "paymentmethod", "" + method,
                    "topups", "{\"topups\":[{\"phonenumber\":\"" + phone + "\",\"bzdamount\":\"20\"}]}");
    }

    private History open() {
        return Robolectric.buildActivity(History.class, new Intent(app, History.class)).setup().get();
    }

    private View row(History a, int pos) throws Exception {
        a.rView.scrollToPosition(pos);
        waitFor(() -> a.rView.findViewHolderForAdapterPosition(pos) != null);
        return a.rView.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static TextView tv(View v, int id) { return v.findViewById(id); }

    private static String text(View v, int id) { return tv(v, id).getText().toString(); }

    @Test
    public void pagesLoadMoreAndOpenRows() throws Exception {
        registerUser();
        topUps(11, "6221234", 2);
        call("update-setting", "paymentmethod", "2", "oneclickorder", "Y");
        // Sent after update-setting, this last order is the newest, and the test expects it at row
        // 0 with status Done.
        topUps(1, "6501234", 99);
        History a = open();
        waitFor(() -> a.rView.getVisibility() == View.VISIBLE);
        View done = row(a, 0), bank = row(a, 1);
        assertEquals("Top up to 650-1234", text(done, R.id.tDetail));
        assertEquals("BZD $20.00", text(done, R.id.tAmount));
        assertEquals("Done", text(done, R.id.tStatus));
        assertEquals(app.getColor(R.color.colorStatusDone), tv(done, R.id.tStatus).getCurrentTextColor());
        assertEquals(app.getColor(R.color.colorStatusAwaitingAction), tv(bank, R.id.tStatus).getCurrentTextColor());
        assertEquals("Please make your bank transfer", text(bank, R.id.tAttentionNeeded));
        assertEquals(View.VISIBLE, bank.findViewById(R.id.tAttentionNeeded).getVisibility());
        // Twelve orders but a load-more row at position 10, so the first page holds ten rows.
        assertEquals("Tap to load more transactions", text(row(a, 10), R.id.tText1));

        row(a, 10).performClick();
        // 13 is the twelve orders plus the closing row; the second page brought the remaining two.
        waitFor(() -> a.rAdapter.getItemCount() == 13);
        assertEquals("There are no more earlier transactions", text(row(a, 12), R.id.tText1));
        row(a, 10).performClick();
        Intent in = nextStartedActivity();
        assertEquals(ValidationBankTransfer.class.getName(), in.getComponent().getClassName());
        assertEquals(2, in.getIntExtra("fromtype", 0));
        // The asserts rely on the server numbering the twelve orders 5001 to 5012, so row n
        // carries id 5012 minus n.
        assertEquals(5002, in.getIntExtra("id", 0));
        row(a, 0).performClick();
        in = nextStartedActivity();
        assertEquals(TransactionDetail.class.getName(), in.getComponent().getClassName());
        assertEquals(1, in.getIntExtra("type", 0));
        assertEquals(5012, in.getIntExtra("id", 0));
    }

    @Test
    public void searchThenHomeOrBackClearsIt() throws Exception {
        registerUser();
        topUps(1, "6221234", 2);
        topUps(1, "6501234", 2);
        History a = open();
        waitFor(() -> a.rView.getVisibility() == View.VISIBLE);
        SearchView sv = a.findViewById(R.id.action_search);
        sv.setIconified(false);
        sv.setQuery("650-1234", true);
        // The one matching order plus the closing row gives 2.
        waitFor(() -> a.rAdapter.getItemCount() == 2);
        assertEquals("Bank transfer for Top up to 650-1234", text(row(a, 0), R.id.tDetail));
        // Home clears the query and reloads the full list: two orders plus the closing row.
        shadowOf(a).clickMenuItem(android.R.id.home);
        waitFor(() -> a.rAdapter.getItemCount() == 3);
        assertEquals("", sv.getQuery().toString());

        sv.setIconified(false);
        sv.setQuery("nothing", true);
        waitFor(() -> a.tMessage.getText().toString().equals("There are no orders matching nothing."));
        assertEquals(View.INVISIBLE, a.rView.getVisibility());
        // Back first closes the search and reloads, rather than leaving History.
        a.onBackPressed();
        waitFor(() -> a.rAdapter.getItemCount() == 3 && a.rView.getVisibility() == View.VISIBLE);
        assertTrue(sv.isIconified());
    }

    @Test
    public void searchDuringTheFirstLoadShowsOnlyItsOwnRows() throws Exception {
        registerUser();
        topUps(1, "6221234", 2);
        topUps(1, "6501234", 2);
        History a;
        // Holding the server's lock keeps the first page waiting until the search request has also
        // been sent.
        synchronized (server) {   // the first page waits for the server while the search is sent
            a = open();
            shadowOf(Looper.getMainLooper()).idle();
            SearchView sv = a.findViewById(R.id.action_search);
            sv.setIconified(false);
            sv.setQuery("650-1234", true);
        }
        waitFor(() -> server.calls().stream().filter("load-history"::equals).count() == 2 && a.rView.getVisibility() == View.VISIBLE);
        // Two items means the first page's late answer did not overwrite the search result.
        assertEquals(2, a.rAdapter.getItemCount());
        assertEquals("Bank transfer for Top up to 650-1234", text(row(a, 0), R.id.tDetail));
    }

    @Test
    public void emptyHistoryClosesAndFailedFirstPageRetries() throws Exception {
        registerUser();
        History a = open();
        // With no orders, a mode 3 dialog appears and its Ok closes History.
        assertEquals("You do not have any transaction history", waitForDialog(a.tanaDialog, 3));
        a.tanaDialog.button1.performClick();
        assertTrue(a.isFinishing());

        // With the server stopped, the first page fails and the error is shown inline with Retry,
        // not in a dialog.
        server.stop();
        History b = open();
        waitFor(() -> b.bRetry.getVisibility() == View.VISIBLE);
        assertTrue(b.tMessage.getText().toString().startsWith("An internet connection is needed"));
        restartServer();
        topUps(1, "6221234", 2);
        b.bRetry.performClick();
        // One order plus the closing row.
        waitFor(() -> b.rAdapter.getItemCount() == 2 && b.rView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, b.bRetry.getVisibility());
    }

    @Test
    public void failedLaterPageRetriesInDialog() throws Exception {
        registerUser();
        topUps(11, "6221234", 2);
        History a = open();
        waitFor(() -> a.rView.getVisibility() == View.VISIBLE);
        server.stop();
        row(a, 10).performClick();
        // A failure on a later page is shown as a mode 2 dialog, and the rows already loaded are
        // kept.
        assertTrue(waitForDialog(a.tanaDialog, 2).startsWith("An internet connection is needed"));
        restartServer();
        // The restarted server holds eleven new orders, so the page after the first ten brings one
        // order plus the closing row, for 12 items.
        topUps(11, "6221234", 2);
        a.tanaDialog.button1.performClick();
        waitFor(() -> a.rAdapter.getItemCount() == 12);
        assertFalse(a.tanaDialog.dialog.isShowing());
        row(a, 10).performClick();
        // Row 10 is now the restarted server's oldest order.
        assertEquals(5001, nextStartedActivity().getIntExtra("id", 0));
    }
}
