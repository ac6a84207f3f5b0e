package com.zallerex.ecreditbelize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


public class MessagesTest extends AppTestBase {
    static final String OFFLINE = "An internet connection is needed.";

    /** The row at an adapter position, scrolled to and laid out. */
    private View row(Messages a, int position) {
        a.rView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return a.rView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's texts joined by "|". */
    private String text(Messages a, int position) {
        ViewGroup v = (ViewGroup) row(a, position);
        String s = "";
        for (int i = 0; i < v.getChildCount(); i++) if (v.getChildAt(i) instanceof TextView) s += ((TextView) v.getChildAt(i)).getText() + "|";
        return s.substring(0, s.length() - 1);
    }

    private void send(int count) throws Exception {
        for (int i = 1; i <= count; i++) call("submit-message", "messagetext", "Question " + i);
    }

    private ActivityController<Messages> chat() {
        return Robolectric.buildActivity(Messages.class, new Intent(app, Messages.class)).setup();
    }

    private ComposeMessage compose(String text) {
        ComposeMessage c = Robolectric.buildActivity(ComposeMessage.class, new Intent(app, ComposeMessage.class)).setup().get();
        c.eText.setText(text);
        shadowOf(c).clickMenuItem(R.id.action_send);
        return c;
    }

    @Test
    public void chatListsPagesComposesAndReloads() throws Exception {
        registerUser();
        send(5);   // 10 messages, 5 unread replies
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(300, new Notification.Builder(app, "General").setContentTitle("Reply").build());

        ActivityController<Messages> controller = chat();
        Messages a = controller.get();
        waitFor(() -> a.rView.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(nm).getNotification(300));
        assertEquals("New messages", text(a, 0));
        assertTrue(text(a, 1).startsWith("Acme Topup support|Thank you"));
        assertTrue(text(a, 2).startsWith("You|Question 5|"));
        assertEquals("There are no more earlier messages", text(a, 11));

        // The compose action opens ComposeMessage; its send posts the text and the success Ok closes it.
        shadowOf(a).clickMenuItem(R.id.action_compose_message);
        assertEquals(ComposeMessage.class.getName(), nextStartedActivity().getComponent().getClassName());
        ComposeMessage c = compose("Where is my top up? See https://example.com/x");
        assertEquals("Your message has been sent. We will reply in the chat as soon as possible.", waitForDialog(c.tanaDialog, 2));
        c.tanaDialog.button1.performClick();
        assertTrue(c.isFinishing());

        // Back in the chat: reloaded from the first page, the new message on top with its link.
        controller.pause().resume();
        waitFor(() -> a.rAdapter.getItemCount() == 12);
        assertEquals("Tap to load more messages", text(a, 11));
        assertEquals("New messages", text(a, 0));
        assertTrue(text(a, 2).startsWith("You|Where is my top up?"));
        assertEquals(1, ((TextView) row(a, 2).findViewById(R.id.tMessageText)).getUrls().length);

        // The later page: 2 more messages, then the end of the list.
        row(a, 11).performClick();
        waitFor(() -> a.rAdapter.getItemCount() == 14 && !a.tanaDialog.dialog.isShowing());
        assertTrue(text(a, 12).startsWith("You|Question 1|"));
        assertEquals("There are no more earlier messages", text(a, 13));
    }

    @Test
    public void pagesChangeTheListOnTheUiThreadAndAResumeStartsOver() throws Exception {
        registerUser();
        send(1);   // 2 messages; the load dropped marks the reply read
        ActivityController<Messages> controller;
        synchronized (server) {   // the first load waits for the server while a resume starts over
            controller = chat();
            controller.pause().resume();
        }
        Messages a = controller.get();
        for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        assertEquals(0, a.rAdapter.getItemCount());   // a page arrived, not yet taken by the UI thread
        waitFor(() -> server.calls().stream().filter("load-messages"::equals).count() == 2 && a.rView.getVisibility() == View.VISIBLE);
        assertEquals(3, a.rAdapter.getItemCount());
    }

    @Test
    public void noMessagesFailedPagesAndFailedSend() throws Exception {
        registerUser();
        ActivityController<Messages> controller = chat();
        Messages a = controller.get();
        waitFor(() -> a.tMessage.getVisibility() == View.VISIBLE);
        assertTrue(a.tMessage.getText().toString().startsWith("You do not have any chat history."));

        // A later page that fails shows the dialog's Retry, which tries again in the same dialog.
        send(6);
        controller.pause().resume();
        waitFor(() -> a.rAdapter.getItemCount() == 12);
        server.stop();
        row(a, 11).performClick();
        assertTrue(waitForDialog(a.tanaDialog, 2).startsWith(OFFLINE));
        a.tanaDialog.button1.performClick();
        assertTrue(a.tanaDialog.dialog.isShowing());
        waitForDialog(a.tanaDialog, 2);
        assertEquals(12, a.rAdapter.getItemCount());

        // A failed first page shows the message inline with Retry.
        Messages b = chat().get();
        waitFor(() -> b.bRetry.getVisibility() == View.VISIBLE);
        assertTrue(b.tMessage.getText().toString().startsWith(OFFLINE));

        // Compose: an empty message is refused before sending; a failed send offers Retry in the same dialog.
        assertEquals("No message was entered", waitForDialog(compose("   ").tanaDialog, 1));
        ComposeMessage c = compose("Hello");
        assertTrue(waitForDialog(c.tanaDialog, 3).startsWith(OFFLINE));
        c.tanaDialog.button1.performClick();
        assertTrue(c.tanaDialog.dialog.isShowing());
        waitForDialog(c.tanaDialog, 3);
        assertFalse(c.isFinishing());
    }
}
