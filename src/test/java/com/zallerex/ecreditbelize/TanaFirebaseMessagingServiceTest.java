/*
 * Feeds data messages straight into TanaFirebaseMessagingService.onMessageReceived and inspects
 * the notifications posted through the shadow NotificationManager. In these tests each category
 * opens its own screen when tapped: 100 opens Promotions, 200 TransactionDetail, 300 Messages and
 * 400 ValidationBankTransfer, with the message's ids carried as extras. Messages without a
 * category, a title or a notificationid post nothing.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TanaFirebaseMessagingServiceTest extends AppTestBase {

    private TanaFirebaseMessagingService startService() {
        // The notification permission is granted first so that posting is not blocked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildService(TanaFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app");
        // Reads the arguments as key and value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        return builder.build();
    }

    private Intent tapped(Notification notification) {
        // Gives the intent stored in the notification's PendingIntent, which is what a tap would
        // launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void notificationsOpenTheirScreens() throws Exception {
        registerUser();
        TanaFirebaseMessagingService service = startService();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(message("category", "100", "title", "Smart promotion", "notificationid", "101",
                "text", "1 GB free", "fcmmessageid", "m-1"));
        service.onMessageReceived(message("category", "200", "title", "Top up done", "notificationid", "7",
                "transactionid", "5001", "transactiontype", "1"));
        service.onMessageReceived(message("category", "300", "title", "A reply", "notificationid", "8"));
        service.onMessageReceived(message("category", "400", "title", "Transfer", "notificationid", "9",
                "transactionid", "5002"));

        // One notification per message, each stored under the notificationid it carried.
        assertEquals(4, shadowOf(nm).size());
        Notification promotion = shadowOf(nm).getNotification(101);
        assertEquals("General", promotion.getChannelId());
        assertEquals("Smart promotion", promotion.extras.getString(Notification.EXTRA_TITLE));
        // The text is set as big text, so it is read from EXTRA_BIG_TEXT.
        assertEquals("1 GB free", promotion.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The last entry in FirebaseMessaging's sent list carries the incoming fcmmessageid m-1.
        RemoteMessage ack = FirebaseMessaging.getInstance().sent.get(FirebaseMessaging.getInstance().sent.size() - 1);
        assertEquals("m-1", ack.messageId);

        Intent detail = tapped(shadowOf(nm).getNotification(7));
        assertEquals(TransactionDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(5001, detail.getIntExtra("id", 0));
        assertEquals(1, detail.getIntExtra("type", 0));
        assertEquals(Messages.class.getName(), tapped(shadowOf(nm).getNotification(8)).getComponent().getClassName());
        Intent bank = tapped(shadowOf(nm).getNotification(9));
        assertEquals(ValidationBankTransfer.class.getName(), bank.getComponent().getClassName());
        // Here fromtype is 2, unlike the 1 that the order screens pass.
        assertEquals(2, bank.getIntExtra("fromtype", 0));
        assertEquals(5002, bank.getIntExtra("id", 0));

        // Tapping the promotion opens Promotions on that company and clears its notification.
        Intent open = tapped(promotion);
        assertEquals(Promotions.class.getName(), open.getComponent().getClassName());
        Promotions promotions = Robolectric.buildActivity(Promotions.class, open).setup().get();
        waitFor(() -> promotions.tText2.getVisibility() == View.VISIBLE);
        assertEquals("", promotions.tText1.getText().toString());
        assertTrue(promotions.tText2.getText().toString().startsWith("Smart"));
        // Opening Promotions from the tap removed notification 101.
        assertNull(shadowOf(nm).getNotification(101));
    }

    @Test
    public void incompleteMessagePostsNothing() {
        TanaFirebaseMessagingService service = startService();
        // Each of these three messages lacks one of category, title or notificationid.
        service.onMessageReceived(message("title", "No category", "notificationid", "1"));
        service.onMessageReceived(message("category", "300", "notificationid", "2"));
        service.onMessageReceived(message("category", "300", "title", "No id"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }
}
