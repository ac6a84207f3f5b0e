package com.zallerex.ecreditbelize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import java.util.Map;

public class MessagesTest extends AppTestBase {

    /** The texts of the row at an adapter position, joined by "|". */
    private String row(Messages a, int position) {
        a.rView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.rView.findViewHolderForAdapterPosition(position).itemView;
        return texts(v).replaceAll("^\\||\\|$", "");
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private void send(int userId, String text) throws Exception {
        server.call("submit-message", Map.of("checkstring", "checkstring", "userid", "" + userId, "messagetext", text));
    }

    private ComposeMessage compose(String text) {
        ComposeMessage c = Robolectric.buildActivity(ComposeMessage.class, new Intent(app, ComposeMessage.class)).setup().get();
        c.eText.setText(text);
        shadowOf(c).clickMenuItem(R.id.action_send);
        return c;
    }

    @Test
    public void chatListsPagesComposesAndReloads() throws Exception {
        int userId = registerUser();
        for (int i = 1; i <= 5; i++) send(userId, "Question " + i);   // 10 messages, 5 unread replies
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(300, new Notification.Builder(app, "General").setContentTitle("Reply").build());

        ActivityController<Messages> controller = Robolectric.buildActivity(Messages.class, new Intent(app, Messages.class)).setup();
        Messages a = controller.get();
        waitFor(() -> a.rView.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(nm).getNotification(300));
        assertEquals("New messages", row(a, 0));
        String first = row(a, 1);
        assertTrue(first, first.startsWith("Acme Topup support|Thank you for your message."));
        assertTrue(row(a, 2).startsWith("You|Question 5|"));
        assertEquals(12, a.rAdapter.getItemCount());
        assertEquals("There are no more earlier messages", row(a, 11));

        // The compose action opens ComposeMessage; its send posts the text and the success Ok closes it.
        shadowOf(a).clickMenuItem(R.id.action_compose_message);
        assertEquals(ComposeMessage.class.getName(), nextStartedActivity().getComponent().getClassName());
        ComposeMessage c = compose("Where is my top up? See https://example.com/x");
        assertEquals("Your message has been sent. We will reply in the chat as soon as possible.", waitForDialog(c.tanaDialog, 2));
        c.tanaDialog.button1.performClick();
        assertTrue(c.isFinishing());

        // Back in the chat: reloaded from the first page, the new message on top with its link.
        controller.pause().resume();
        waitFor(() -> a.rAdapter.getItemCount() == 12 && a.rView.getVisibility() == View.VISIBLE);
        assertEquals("Tap to load more messages", row(a, 11));
        assertEquals("New messages", row(a, 0));
        assertTrue(row(a, 2).startsWith("You|Where is my top up?"));
        TextView text = a.rView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tMessageText);
        assertEquals(1, text.getUrls().length);

        // The later page: 2 more messages, then the end of the list.
        row(a, 11);
        a.rView.findViewHolderForAdapterPosition(11).itemView.performClick();
        waitFor(() -> a.rAdapter.getItemCount() == 14 && !a.tanaDialog.dialog.isShowing());
        assertTrue(row(a, 11).startsWith("Acme Topup support|"));
        assertTrue(row(a, 12).startsWith("You|Question 1|"));
        assertEquals("There are no more earlier messages", row(a, 13));
    }

    @Test
    public void noMessagesAndFailedPages() throws Exception {
        int userId = registerUser();
        ActivityController<Messages> controller = Robolectric.buildActivity(Messages.class, new Intent(app, Messages.class)).setup();
        Messages a = controller.get();
        waitFor(() -> a.tMessage.getVisibility() == View.VISIBLE);
        assertTrue(a.tMessage.getText().toString().startsWith("You do not have any chat history."));
        assertEquals(View.INVISIBLE, a.bRetry.getVisibility());

        // A later page that fails shows the dialog's Retry, which tries again in the same dialog.
        for (int i = 1; i <= 6; i++) send(userId, "Question " + i);
        controller.pause().resume();
        waitFor(() -> a.rAdapter.getItemCount() == 12);
        server.stop();
        row(a, 11);
        a.rView.findViewHolderForAdapterPosition(11).itemView.performClick();
        assertTrue(waitForDialog(a.tanaDialog, 2).startsWith("An internet connection is needed."));
        assertEquals("Retry", a.tanaDialog.button1.getText().toString());
        a.tanaDialog.button1.performClick();
        assertTrue(a.tanaDialog.dialog.isShowing());
        waitForDialog(a.tanaDialog, 2);
        assertEquals(12, a.rAdapter.getItemCount());

        // A failed first page shows the message inline with Retry.
        Messages b = Robolectric.buildActivity(Messages.class, new Intent(app, Messages.class)).setup().get();
        waitFor(() -> b.bRetry.getVisibility() == View.VISIBLE);
        assertTrue(b.tMessage.getText().toString().startsWith("An internet connection is needed."));
        assertEquals(View.INVISIBLE, b.pLoading.getVisibility());
    }

    @Test
    public void composeEmptyAndFailedSend() throws Exception {
        registerUser();
        ComposeMessage c = compose("   ");
        assertEquals("No message was entered", waitForDialog(c.tanaDialog, 1));
        assertFalse(server.calls().contains("submit-message"));

        server.stop();
        c = compose("Hello");
        assertTrue(waitForDialog(c.tanaDialog, 3).startsWith("An internet connection is needed."));
        ComposeMessage d = c;
        d.tanaDialog.button1.performClick();
        assertTrue(d.tanaDialog.dialog.isShowing());
        waitForDialog(d.tanaDialog, 3);
        assertEquals("Retry", d.tanaDialog.button1.getText().toString());
        assertFalse(d.isFinishing());
        assertNotNull(d.eText);
    }
}
