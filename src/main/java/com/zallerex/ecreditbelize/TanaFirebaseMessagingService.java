/*
 * Handles Firebase Cloud Messaging. A refreshed token is passed to TanaGlobal and logged. An
 * incoming data message is acknowledged upstream when it carries an fcmmessageid. A message with
 * category, title and notificationid becomes a system notification that opens the screen chosen by
 * its category. The fields are overwritten by each qualifying message.
 */
package com.zallerex.ecreditbelize;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TanaFirebaseMessagingService extends FirebaseMessagingService {

    TanaGlobal tanaGlobal;

    /**
     * notificationid serves as both the notification id and the PendingIntent request code, so a
     * new message with the same id replaces the earlier notification.
     */
    int category;
    int notificationid;
    String title;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        tanaGlobal = (TanaGlobal) getApplicationContext();
        // The service can run with no activity open, so the globals are checked here before the
        // token is stored.
        tanaGlobal.checkInitVars();

        tanaGlobal.updateOsDeviceToken(token);

        tanaGlobal.sendLogMessage(13, "token refresh has occurred from TanaFirebaseMessagingService.");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // acknowledge the message back to the sender
        if(remoteMessage.getData().size() > 0) {
            // The acknowledgement reuses the incoming fcmmessageid as its message id and sends the
            // whole data map, in string form, under "data".
            if (remoteMessage.getData().containsKey("fcmmessageid")) {
                FirebaseMessaging.getInstance().send(
                    new RemoteMessage.Builder("YOUR_SENDER_ID@gcm.googleapis.com")
                        .setMessageId(remoteMessage.getData().get("fcmmessageid"))
                        .addData("data", remoteMessage.getData().toString())
                        .build());
            }
        }

        if ((remoteMessage.getData().size() > 0)
            && (remoteMessage.getData().containsKey("category"))
            && (remoteMessage.getData().containsKey("title"))
            && (remoteMessage.getData().containsKey("notificationid"))
            ) {
            // Data payload values arrive as strings and are parsed to int here.
            category = Integer.valueOf(remoteMessage.getData().get("category"));
            title = remoteMessage.getData().get("title");
            notificationid = Integer.valueOf(remoteMessage.getData().get("notificationid"));

            Intent intent = new Intent();

            // The categories map as follows. 100 opens Promotions, with showcompany set to
            // notificationid. 200 opens TransactionDetail with the transaction id and type. 300
            // opens Messages. 400 opens ValidationBankTransfer with fromtype 2 and the transaction
            // id.
            if (category == 100) {
                intent = new Intent(this, Promotions.class);
                intent.putExtra("showcompany", notificationid);
            }
            else if (category == 200) {
                intent = new Intent(this, TransactionDetail.class);
                intent.putExtra("id", Integer.valueOf(remoteMessage.getData().get("transactionid")));
                intent.putExtra("type", Integer.valueOf(remoteMessage.getData().get("transactiontype")));
            }
            else if (category == 300) {
                intent = new Intent(this, Messages.class);
            }
            else if (category == 400) {
                intent = new Intent(this, ValidationBankTransfer.class);
                intent.putExtra("fromtype", 2);
                intent.putExtra("id", Integer.valueOf(remoteMessage.getData().get("transactionid")));
            }

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // One channel named "General" is used for id, name and description. On API 26 and
            // later it is created for each message, and creating an existing channel again does
            // not add a second one.
            String id = "General";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription(id);
                nm.createNotificationChannel(mChannel);
            }

            // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK makes the
            // target screen the only one in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // FLAG_ONE_SHOT lets the notification's intent fire only once. FLAG_IMMUTABLE stops
            // later senders from changing its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationid, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, id)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // "text" is optional. Without it the notification shows only the title.
            if (remoteMessage.getData().containsKey("text")) {
                // enable expanded view for text that exceeds one line.
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("text")));
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            // The notification is posted only while the POST_NOTIFICATIONS permission is granted;
            // otherwise the message produces no notification.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationManager.notify(notificationid, notificationBuilder.build());
            }
        }

    }
}
