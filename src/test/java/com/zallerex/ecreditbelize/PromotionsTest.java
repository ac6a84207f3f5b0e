/*
 * Opens the Promotions activity with a showcompany extra and checks its two promotion texts, the
 * link in the second one, and the two notification-setting rows. Each row's label flips between
 * the ON and OFF wording after a tap is saved. The tests also check which posted notifications an
 * opening clears, and that a save which fails is retried with the same value once the server is
 * back.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;



public class PromotionsTest extends AppTestBase {
    /**
     * ON is the label while notifications are enabled, since it offers to disable them; OFF is the
     * label while they are disabled.
     */
    static final String ON = "Disable notifications for upcoming ", OFF = "Enable notifications for upcoming ";

    private Promotions open(int showCompany) throws Exception {
        Intent intent = new Intent(app, Promotions.class).putExtra("showcompany", showCompany);
        Promotions a = Robolectric.buildActivity(Promotions.class, intent).setup().get();
        // The second setting row becomes visible once the load has finished, so the tests wait on
        // it.
        waitFor(() -> a.tSetting2.getVisibility() == View.VISIBLE);
        return a;
    }

    private String rows(Promotions a) {
        // Joins both labels so that one comparison checks both rows.
        return a.tSetting1.getText() + " / " + a.tSetting2.getText();
    }

    @Test
    public void showsPromotionsAndFlipsNotificationRows() throws Exception {
        registerUser();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification.Builder(app, "General").setContentTitle("Promo").build();
        // Posts notifications 100 and 101 before opening, so the test can see which of them the
        // screen clears.
        for (int id = 100; id <= 101; id++) nm.notify(id, n);

        Promotions a = open(0);
        // With showcompany 0, both posted notifications are cleared.
        assertEquals(0, shadowOf(nm).size());
        assertTrue(a.tText1.getText().toString().startsWith("BTL DigiCell: double credit"));
        assertEquals("Smart: 1 GB of data free with a top up of BZD 30. Details", a.tText2.getText().toString());
        assertEquals("https://www.acmetopup.example/smart", a.tText2.getUrls()[0].getURL());
        assertTrue(a.tText2.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(ON + "BTL promotions / " + ON + "Smart promotions", rows(a));

        // A tap saves the row's current value and the row flips; a second tap sends the new value.
        a.tSetting1.performClick();
        waitFor(() -> rows(a).startsWith(OFF));
        assertEquals("Your settings have been saved", ShadowToast.getTextOfLatestToast());
        a.tSetting2.performClick();
        waitFor(() -> rows(a).endsWith(OFF + "Smart promotions"));
        a.tSetting2.performClick();
        waitFor(() -> rows(a).endsWith(ON + "Smart promotions"));

        // A later load shows the saved values; one company's promotion clears only its notification.
        for (int id = 100; id <= 101; id++) nm.notify(id, n);
        // With showcompany 101, the BTL text stays empty, and only notification 101 is cleared
        // while 100 remains.
        Promotions b = open(101);
        assertEquals(OFF + "BTL promotions / " + ON + "Smart promotions", rows(b));
        assertEquals("", b.tText1.getText().toString());
        assertTrue(b.tText2.getText().toString().startsWith("Smart: 1 GB"));
        assertEquals(1, shadowOf(nm).size());
        assertNotNull(shadowOf(nm).getNotification(100));
    }

    @Test
    public void failedSaveRetriesTheSameValue() throws Exception {
        registerUser();
        Promotions a = open(0);
        server.stop();
        a.tSetting2.performClick();
        assertTrue(waitForDialog(a.tanaDialog, 3).startsWith("An internet connection is needed."));
        // The failed save leaves both labels unchanged, because a row flips only after its save
        // succeeds.
        assertEquals(ON + "BTL promotions / " + ON + "Smart promotions", rows(a));

        // The server back (the same user, promotions on): Retry sends Smart's "Y" again, turning it off.
        restartServer();
        a.tanaDialog.button1.performClick();
        waitFor(() -> rows(a).endsWith(OFF + "Smart promotions"));
        assertFalse(a.tanaDialog.dialog.isShowing());
        // A fresh screen shows the value that the retry saved.
        assertEquals(ON + "BTL promotions / " + OFF + "Smart promotions", rows(open(0)));
    }
}
