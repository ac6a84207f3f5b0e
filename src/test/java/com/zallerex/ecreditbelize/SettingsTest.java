/*
 * Opens the Settings activity and checks that its switches, text fields and payment spinner are
 * loaded from and saved to the stub server, through the Save button or the toolbar confirm item.
 * saved() reports the dialog mode and text once the loading indicator is gone; here mode 1 is a
 * refusal, 2 is success and 3 is a failed request. A further test checks that a confirm made while
 * the settings are still loading sends nothing.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {
    static final String OFFLINE = "An internet connection is needed.";
    /**
     * Mode 2 followed by the success text, in the form saved() returns it.
     */
    static final String SAVED = "2 SUCCESS. Your settings have been saved.";

    private Settings open() throws Exception {
        Settings a = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class)).setup().get();
        // bSave becomes visible only after the settings have loaded.
        waitFor(() -> a.bSave.getVisibility() == View.VISIBLE);
        return a;
    }

    /** The dialog's mode and text once the save's spinner is gone. */
    private String saved(Settings a, Runnable save) throws Exception {
        save.run();
        // The wait is on the loading indicator rather than on a mode, so the result is read only
        // after the request has finished.
        waitFor(() -> a.tanaDialog.pLoading.getVisibility() != View.VISIBLE);
        return a.tanaDialog.mode + " " + a.tanaDialog.text.getText();
    }

    @Test
    public void loadsSavesAndReloadsSettings() throws Exception {
        registerUser();
        Settings a = open();
        assertFalse(a.sOneClickOrder.isChecked() || a.sEmailTopUpReceipt.isChecked() || a.sContactDetail.isChecked());
        assertTrue(a.sNotifyBtlPromotion.isChecked() && a.sNotifySmartPromotion.isChecked() && a.sNotifyTopUpReceipt.isChecked());
        // The email and contact fields stay hidden while their switches are off.
        assertTrue(a.eEmailTopUpReceipt.getVisibility() == View.GONE && a.eContactDetail.getVisibility() == View.GONE);
        assertEquals("Select payment method", a.sPaymentMethod.getSelectedItem());

        a.tLearnOneClickOrder.performClick();
        assertTrue(waitForDialog(a.tanaDialog, 1).startsWith("1 click pay allows you to complete a top up with 1 click."));
        a.tanaDialog.button1.performClick();

        a.sOneClickOrder.performClick();
        a.sNotifySmartPromotion.performClick();
        a.sEmailTopUpReceipt.performClick();
        a.eEmailTopUpReceipt.setText("ann@example.com");
        a.sContactDetail.performClick();
        a.eContactDetail.setText("6221234");
        a.sPaymentMethod.setSelection(3);
        // Position 3 is Heritage Bank; idling the main looper lets the selection settle before the
        // save.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SAVED, saved(a, a.bSave::performClick));
        a.tanaDialog.button1.performClick();
        // Ok after a successful save finishes the screen.
        assertTrue(a.isFinishing());

        // A later load shows every saved value; the toolbar confirm action saves as Save does.
        Settings b = open();
        assertTrue(b.sOneClickOrder.isChecked() && b.sNotifyBtlPromotion.isChecked() && b.sNotifyTopUpReceipt.isChecked());
        assertFalse(b.sNotifySmartPromotion.isChecked());
        assertEquals(View.VISIBLE, b.eEmailTopUpReceipt.getVisibility());
        assertEquals("ann@example.com", b.eEmailTopUpReceipt.getText().toString());
        assertEquals("6221234", b.eContactDetail.getText().toString());
        assertEquals("Bank transfer: Heritage Bank", b.sPaymentMethod.getSelectedItem());
        assertEquals(3, b.sPaymentMethod.getCount());
        // Turning contact details off and saving with the menu item should change only that
        // switch, as c shows.
        b.sContactDetail.performClick();
        assertEquals(SAVED, saved(b, () -> shadowOf(b).clickMenuItem(R.id.action_confirm)));
        Settings c = open();
        assertFalse(c.sContactDetail.isChecked());
        assertEquals("ann@example.com", c.eEmailTopUpReceipt.getText().toString());
    }

    @Test
    public void confirmActionWaitsForTheLoad() throws Exception {
        registerUser();
        Settings a;
        synchronized (server) {   // the settings are still loading
            a = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class)).setup().get();
            shadowOf(a).clickMenuItem(R.id.action_confirm);
        }
        // The early confirm created no dialog, and no update-setting request is seen after the
        // load completes.
        assertNull(a.tanaDialog.dialog);
        waitFor(() -> a.bSave.getVisibility() == View.VISIBLE);
        assertFalse(server.calls().contains("update-setting"));
    }

    @Test
    public void checksRefusalsAndFailedSave() throws Exception {
        registerUser();
        Settings a = open();
        a.sEmailTopUpReceipt.performClick();
        a.sContactDetail.performClick();
        // Both missing fields are reported in one mode-1 dialog before any request is sent.
        String both = saved(a, a.bSave::performClick);   // both messages at once
        assertTrue(both, both.startsWith("1 You did not enter an email address") && both.contains("You did not enter contact information"));
        assertFalse(server.calls().contains("update-setting"));
        a.tanaDialog.button1.performClick();

        // The server's own refusal shows with Ok only; a failed request offers Retry, which keeps the dialog.
        a.eEmailTopUpReceipt.setText("ann@");
        a.eContactDetail.setText("6221234");
        // Both fields are filled, so the request goes out, and the server refuses the email with
        // its own mode-1 message.
        assertEquals("1 The email address ann@ is not valid.", saved(a, a.bSave::performClick));
        assertEquals(View.INVISIBLE, a.tanaDialog.button2.getVisibility());
        a.tanaDialog.button1.performClick();
        // A refusal keeps the screen open, unlike the Ok after a success.
        assertFalse(a.isFinishing());

        server.stop();
        assertTrue(saved(a, a.bSave::performClick).startsWith("3 " + OFFLINE));
        // Retry sends the save again while the dialog stays up, and with the server still down the
        // failure comes back.
        a.tanaDialog.button1.performClick();
        assertTrue(a.tanaDialog.dialog.isShowing());
        assertTrue(waitForDialog(a.tanaDialog, 3).startsWith(OFFLINE));
    }
}
