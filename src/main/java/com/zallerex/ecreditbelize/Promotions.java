/*
 * Loads promotion texts and two per-company notification settings from the server, shows them, and
 * lets the user flip each setting. Each server call runs on a new background thread. That thread
 * writes its outcome into the shared httpResult and httpResultDescr fields, then posts a result
 * method to the UI thread, which reads those fields. The load response stays in httpRequest and
 * acts as the screen's data: the setting handlers read company codes and current values from it,
 * and a successful save rewrites the stored value there. So a save depends on a load that has
 * already succeeded.
 */
package com.zallerex.ecreditbelize;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Promotions extends AppCompatActivity {

    /**
     * Holds the response of the last promotions load. The save call uses its own local request, so
     * this object keeps the loaded JSON that labels and later saves are built from.
     */
    TanaHTTPRequest httpRequest;
    /**
     * Set on the worker thread before the result runnable is posted, and read by the result method
     * on the UI thread. Each call resets it to false first, so a success from an earlier call
     * never carries over.
     */
    Boolean httpResult;
    String httpResultDescr;
    TanaGlobal tanaGlobal;
    TanaProcessDialog tanaDialog = new TanaProcessDialog();

    Button bRetry;
    ProgressBar pLoading;
    TextView tMessage;
    TextView tText1;
    TextView tText2;
    TextView tSetting1;
    TextView tSetting2;

    /**
     * Read from the "showcompany" intent extra, 0 when absent. It is sent with the load request
     * and decides which notifications are cleared.
     */
    int showCompany;
    /**
     * The three inProcess fields record which setting row is being saved and with what value, so
     * the result callback and a Retry from the error dialog act on the same row.
     */
    String inProcessCompanyCode;
    String inProcessSetting;
    int inProcessText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.initGlobalVars();

        setContentView(R.layout.activity_promotions);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);
        tText1 = findViewById(R.id.tText1);
        tText2 = findViewById(R.id.tText2);
        tSetting1 = findViewById(R.id.tSetting1);
        tSetting2 = findViewById(R.id.tSetting2);

        Intent intent = getIntent();

        showCompany = intent.getIntExtra("showcompany", 0);

        loadPromotions();
    }

    private void loadPromotions() {

        // Also reached through Retry, so it resets the screen from the error state back to the
        // loading state before the request starts.
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {

                httpResult = false;
                httpResultDescr = "";

                Uri.Builder formBuilder = new Uri.Builder().appendQueryParameter("showcompany", String.valueOf(showCompany));

                httpRequest = tanaGlobal.sendHTTPRequest("load-promotion", formBuilder,
                        "load the promotions");
                // Status 1 is success. Any other status leaves httpResult false and keeps the
                // request's error message for display.
                if (httpRequest.status == 1) {
                    httpResult = true;
                } else {
                    httpResultDescr = httpRequest.errormessage;
                }

                // Views may only be touched on the UI thread, so the result is handed back through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadPromotionResult();
                    }
                });
            }
        }).start();
    }

    private void loadPromotionResult() {
        if (httpResult) {

            // Notifications are cleared only after a successful load. A showCompany of 0 clears
            // ids 100 and 101. Any other value clears just the notification with that id, e.g. 101
            // clears only 101.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (showCompany == 0) {
                manager.cancel(100);
                manager.cancel(101);
            } else {
                manager.cancel(showCompany);
            }

            pLoading.setVisibility(View.GONE);
            tMessage.setVisibility(View.GONE);
            bRetry.setVisibility(View.GONE);

            // LinkMovementMethod makes links in the HTML text respond to taps.
            tText1.setMovementMethod(LinkMovementMethod.getInstance());
            // The flag-taking form of Html.fromHtml exists from API 24 (N) on; older devices use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tText1.setText(Html.fromHtml(httpRequest.parseJsonString("text1"), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tText1.setText(Html.fromHtml(httpRequest.parseJsonString("text1")));
            }
            tText1.setVisibility(View.VISIBLE);

            tText2.setMovementMethod(LinkMovementMethod.getInstance());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tText2.setText(Html.fromHtml(httpRequest.parseJsonString("text2"), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tText2.setText(Html.fromHtml(httpRequest.parseJsonString("text2")));
            }
            tText2.setVisibility(View.VISIBLE);

            // The label offers the action a tap will take. A stored "Y" (any case) means
            // notifications are on, so the row offers to disable them; any other value, including
            // empty, offers to enable them.
            if (httpRequest.parseJsonString("setting1").equalsIgnoreCase("Y")) {
                tSetting1.setText("Disable notifications for upcoming " + httpRequest.parseJsonString("companydescription1") + " promotions");
            } else {
                tSetting1.setText("Enable notifications for upcoming " + httpRequest.parseJsonString("companydescription1") + " promotions");
            }
            tSetting1.setVisibility(View.VISIBLE);

            if (httpRequest.parseJsonString("setting2").equalsIgnoreCase("Y")) {
                tSetting2.setText("Disable notifications for upcoming " + httpRequest.parseJsonString("companydescription2") + " promotions");
            } else {
                tSetting2.setText("Enable notifications for upcoming " + httpRequest.parseJsonString("companydescription2") + " promotions");
            }
            tSetting2.setVisibility(View.VISIBLE);

        } else {
            // On failure only the error text and Retry are shown; the text and setting rows keep
            // whatever visibility they had.
            pLoading.setVisibility(View.GONE);
            tMessage.setText(httpResultDescr);
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);
            bRetry.setVisibility(View.VISIBLE);
        }
    }

    public void onRetryPressed(View view) {
        loadPromotions();
    }

    public void onSetting1Pressed(View view) {
        // Code and current value come from the loaded response rather than the label, so after an
        // earlier save the value sent is the flipped one.
        inProcessText = 1;
        inProcessCompanyCode = httpRequest.parseJsonString("companycode1");
        inProcessSetting = httpRequest.parseJsonString("setting1");
        updatePromotionSetting(true);
    }

    public void onSetting2Pressed(View view) {
        inProcessText = 2;
        inProcessCompanyCode = httpRequest.parseJsonString("companycode2");
        inProcessSetting = httpRequest.parseJsonString("setting2");
        updatePromotionSetting(true);
    }

    /**
     * resetDialog true builds a new dialog; false, used by Retry, reuses the dialog already
     * showing and only switches it back to its "Saving..." state.
     */
    public void updatePromotionSetting(boolean resetDialog) {
        if (resetDialog) {
            tanaDialog.initFirst(this, getLayoutInflater(), false);
        }
        tanaDialog.initSecond("Saving...");

        new Thread(new Runnable() {
            public void run() {

                httpResult = false;
                httpResultDescr = "";

                // Sends the current value, not the intended new one; e.g. with setting1 "Y" the
                // request carries setting=Y.
                Uri.Builder formBuilder = new Uri.Builder()
                        .appendQueryParameter("companycode", inProcessCompanyCode)
                        .appendQueryParameter("setting", inProcessSetting);

                TanaHTTPRequest req = tanaGlobal.sendHTTPRequest("update-promotion-setting",
                        formBuilder, "saving this setting");
                if (req.status == 1) {
                    httpResult = true;
                } else {
                    httpResultDescr = req.errormessage;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        loadSettingPressResult();
                    }
                });
            }
        }).start();
    }

    private void loadSettingPressResult() {

        if (httpResult) {

            Toast message = Toast.makeText(getApplicationContext(),"Your settings have been saved",Toast.LENGTH_SHORT);
            message.show();
            tanaDialog.dismiss();

            // On success the row flips. With inProcessSetting "Y", the label becomes "Enable..."
            // and the stored value becomes "N", so the next tap sends "N" and flips it back. Any
            // value other than "Y" becomes "Y".
            if (inProcessText == 1) {
                if (inProcessSetting.equalsIgnoreCase("Y")) {
                    tSetting1.setText("Enable notifications for upcoming " + httpRequest.parseJsonString("companydescription1") + " promotions");
                    httpRequest.updateJsonData("setting1", "N");
                } else {
                    tSetting1.setText("Disable notifications for upcoming " + httpRequest.parseJsonString("companydescription1") + " promotions");
                    httpRequest.updateJsonData("setting1", "Y");
                }
            } else {
                if (inProcessSetting.equalsIgnoreCase("Y")) {
                    tSetting2.setText("Enable notifications for upcoming " + httpRequest.parseJsonString("companydescription2") + " promotions");
                    httpRequest.updateJsonData("setting2", "N");
                } else {
                    tSetting2.setText("Disable notifications for upcoming " + httpRequest.parseJsonString("companydescription2") + " promotions");
                    httpRequest.updateJsonData("setting2", "Y");
                }
            }
        } else {
            // On failure the dialog becomes mode 3 with Retry and Cancel; the label and the stored
            // setting stay unchanged.
            tanaDialog.setControls(3, httpResultDescr, 3, "Retry", "Cancel");
        }
    }

    public void onDialogButtonPressed(View view) {
        Boolean doDismiss = true;
        // Only the first button in mode 3 retries, and it keeps the dialog open. Any other button
        // or mode dismisses the dialog.
        if (tanaDialog.mode == 3) {
            if (view.getId() == R.id.bDialogButton1) {
                doDismiss = false;
                updatePromotionSetting(false);
            }
        }

        if (doDismiss) {
            tanaDialog.dismiss();
        }
    }
}
