/*
 * Shows one past transaction, fetched from the server by the type and id passed in the launching
 * intent, and lets the user repeat it. onCreate starts loadDetail, whose background thread stores
 * the response in httpRequest and hands off to loadDetailResult on the UI thread to fill the
 * screen. Later handlers read that same httpRequest response for the explanation, the repeat order
 * and the rating prompt. Repeating a top up or gift card goes through performAgain and
 * loadValidateResult, which use a second response in httpRequestPerformAgain, while a bill payment
 * opens PerformBillPay. One shared TanaProcessDialog carries every prompt, and
 * onDialogButtonPressed reacts according to the mode last set on it.
 */
package com.zallerex.ecreditbelize;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionDetail extends AppCompatActivity {
    /**
     * Application object cast from the application context; this screen uses it for sending HTTP
     * requests, colouring the status text and logging.
     */
    TanaGlobal tanaGlobal;
    /**
     * Single dialog reused for errors, confirmations and processing; the mode set through
     * setControls decides what onDialogButtonPressed does with a button press.
     */
    TanaProcessDialog tanaDialog = new TanaProcessDialog();

    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;

    /**
     * Response of the latest detail load; the explanation, perform, bill payment and rating
     * handlers read their values from its JSON rather than from the views.
     */
    TanaHTTPRequest httpRequest;
    /**
     * Response of the repeat-order request, kept apart so the detail response in httpRequest stays
     * available when the same order is retried.
     */
    TanaHTTPRequest httpRequestPerformAgain;
    /**
     * Written by whichever background thread ran last and read by the matching UI-thread result
     * method; both flows share it and httpResultDescr, so each request resets them before it
     * starts.
     */
    Boolean httpResult;
    String httpResultDescr;

    /**
     * Transaction kind from the intent; the code treats 1 as top up, 2 as bill payment and 4 as
     * gift card, and performTransaction does nothing for any other value.
     */
    Integer type;
    Integer id;

    /**
     * Copied from the detail response's oneclickorder field; a value of 1 makes onPerformPressed
     * ask for confirmation before ordering.
     */
    int oneClickOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.initGlobalVars();

        setContentView(R.layout.activity_transaction_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);

        Intent intent = getIntent();
        // Both extras default to 0 when missing and are sent unchanged in the query, so a launch
        // without them still requests type 0 and id 0.
        type = intent.getIntExtra("type",0);
        id = intent.getIntExtra("id",0);

        loadDetail();
    }

    /**
     * Shows only the spinner, then runs the network call off the UI thread; the outcome comes back
     * through the shared fields and runOnUiThread, because views may only be changed on the UI
     * thread. The Retry button calls this again from scratch.
     */
    private void loadDetail() {
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {
                // Reset first so a success flag or message left by an earlier request cannot leak
                // into this result.
                httpResult = false;
                httpResultDescr = "";

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("type",String.valueOf(type))
                        .appendQueryParameter("id",String.valueOf(id));
                httpRequest = tanaGlobal.sendHTTPRequest("load-transaction-detail",builder,"load the details of this transaction");
                // Only status 1 counts as success; any other status keeps httpResult false and
                // copies the request's error text for the inline retry message.
                if (httpRequest.status == 1) { //Success!
                    httpResult = true;
                } else {
                    httpResultDescr = httpRequest.errormessage;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        loadDetailResult();
                    }
                });
            }
        }).start();
    }

    /**
     * On success, fills the header, an optional top banner, up to five amount lines and the
     * perform button label, then replaces the spinner with rMain.
     */
    private void loadDetailResult() { //UI thread
        if (httpResult) {
            oneClickOrder = httpRequest.parseJsonInt("oneclickorder");

            // Cancels the system notification whose id the server sends back, so opening the
            // transaction clears its notification.
            if (httpRequest.validJsonValue("notificationid")) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(httpRequest.parseJsonInt("notificationid"));
            }

            RelativeLayout rMain = findViewById(R.id.rMain);
            TextView tStatusDescription = findViewById(R.id.tStatusDescription);
            TextView tSummary = findViewById(R.id.tSummary);
            TextView tDate = findViewById(R.id.tDate);
            TextView tTopMessage = findViewById(R.id.tTopMessage);
            TextView tTopAction = findViewById(R.id.tTopAction);
            TextView tExplanation = findViewById(R.id.tExplanation);
            LinearLayout lFirstLineLayout = findViewById(R.id.lFirstLineLayout);
            LinearLayout lSecondLineLayout = findViewById(R.id.lSecondLineLayout);
            LinearLayout lThirdLineLayout = findViewById(R.id.lThirdLineLayout);
            LinearLayout lFourthLineLayout = findViewById(R.id.lFourthLineLayout);
            LinearLayout lFifthLineLayout = findViewById(R.id.lFifthLineLayout);
            TextView tFirstLineDescription = findViewById(R.id.tFirstLineDescription);
            TextView tFirstLineAmount = findViewById(R.id.tFirstLineAmount);
            TextView tSecondLineDescription = findViewById(R.id.tSecondLineDescription);
            TextView tSecondLineAmount = findViewById(R.id.tSecondLineAmount);
            TextView tThirdLineDescription = findViewById(R.id.tThirdLineDescription);
            TextView tThirdLineAmount = findViewById(R.id.tThirdLineAmount);
            TextView tFourthLineDescription = findViewById(R.id.tFourthLineDescription);
            TextView tFourthLineAmount = findViewById(R.id.tFourthLineAmount);
            TextView tFifthLineDescription = findViewById(R.id.tFifthLineDescription);
            TextView tFifthLineAmount = findViewById(R.id.tFifthLineAmount);
            Button bPerform = findViewById(R.id.bPerform);

            tStatusDescription.setText(httpRequest.parseJsonString("statusdescription"));
            tSummary.setText(httpRequest.parseJsonString("summary"));
            tDate.setText(httpRequest.parseJsonString("date"));

            // The followup message wins when both fields are present; onMessagePressed checks the
            // same field to choose between the rating flow and ComposeMessage.
            if (httpRequest.validJsonValue("followupmessage")) { //Ask user to rate this app
                tTopMessage.setText(httpRequest.parseJsonString("followupmessage"));
                tTopAction.setText("Rate our app");
                tTopMessage.setTextColor(Color.parseColor("#14692F"));
                tTopMessage.setVisibility(View.VISIBLE);
                tTopAction.setVisibility(View.VISIBLE);
            } else if (httpRequest.validJsonValue("attentionneeded")) {
                tTopMessage.setText(httpRequest.parseJsonString("attentionneeded"));
                tTopAction.setText("Chat with support");
                tTopMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                tTopMessage.setVisibility(View.VISIBLE);
                tTopAction.setVisibility(View.VISIBLE);
            } else {
                tTopMessage.setVisibility(View.GONE);
                tTopAction.setVisibility(View.GONE);
            }

            // Only hides the view here; the explanation text itself is read from the response by
            // onExplanationPressed when the user taps it.
            if (httpRequest.parseJsonString("explanation").isEmpty()) {
                tExplanation.setVisibility(View.GONE);  //only visible when needed
            }

            // Each of the five lines is hidden when its description is empty, whatever its amount;
            // for example, a response with only first and second descriptions shows two rows.
            if (httpRequest.parseJsonString("firstlinedescription").isEmpty()) {
                lFirstLineLayout.setVisibility(View.GONE);
            } else {
                tFirstLineDescription.setText(httpRequest.parseJsonString("firstlinedescription"));
                tFirstLineAmount.setText(httpRequest.parseJsonString("firstlineamount"));
            }

            if (httpRequest.parseJsonString("secondlinedescription").isEmpty()) {
                lSecondLineLayout.setVisibility(View.GONE);
            } else {
                tSecondLineDescription.setText(httpRequest.parseJsonString("secondlinedescription"));
                tSecondLineAmount.setText(httpRequest.parseJsonString("secondlineamount"));
            }

            if (httpRequest.parseJsonString("thirdlinedescription").isEmpty()) {
                lThirdLineLayout.setVisibility(View.GONE);
            } else {
                tThirdLineDescription.setText(httpRequest.parseJsonString("thirdlinedescription"));
                tThirdLineAmount.setText(httpRequest.parseJsonString("thirdlineamount"));
            }

            if (httpRequest.parseJsonString("fourthlinedescription").isEmpty()) {
                lFourthLineLayout.setVisibility(View.GONE);
            } else {
                tFourthLineDescription.setText(httpRequest.parseJsonString("fourthlinedescription"));
                tFourthLineAmount.setText(httpRequest.parseJsonString("fourthlineamount"));
            }

            if (httpRequest.parseJsonString("fifthlinedescription").isEmpty()) {
                lFifthLineLayout.setVisibility(View.GONE);
            } else {
                tFifthLineDescription.setText(httpRequest.parseJsonString("fifthlinedescription"));
                tFifthLineAmount.setText(httpRequest.parseJsonString("fifthlineamount"));
            }

            // For any other type, the button keeps the text it has from the layout.
            if (type == 1) { //Top Up
                bPerform.setText("Perform this top up again");
            } else if (type == 2) { //Bill Payment
                bPerform.setText("Perform this bill payment again");
            } else if (type == 4) { //Gift Card
                bPerform.setText("Purchase this gift card again");
            }

            tanaGlobal.colorStatus(tStatusDescription,httpRequest.parseJsonInt("colorcode"));

            // The listener reads clipboardtext from httpRequest at the moment of the long press,
            // not when it is attached.
            if (httpRequest.validJsonValue("clipboardtext")) { //copy to clipboard
                tStatusDescription.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("ecredit account",httpRequest.parseJsonString("clipboardtext"));
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getApplicationContext(),"Code copied to clipboard",Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            }

            pLoading.setVisibility(View.GONE);
            tMessage.setVisibility(View.GONE);
            bRetry.setVisibility(View.GONE);
            rMain.setVisibility(View.VISIBLE);  //all good
        } else {
            // A JSON errormessage means the server refused to show this transaction, so a mode 2
            // dialog opens whose Ok closes the activity. With no such message the failure is
            // treated as a request problem, and the inline message with Retry is shown instead.
            if (!httpRequest.parseJsonString("errormessage").isEmpty()) { //problem loading the transaction
                pLoading.setVisibility(View.GONE);
                tMessage.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);
                tanaDialog.initFirst(TransactionDetail.this,getLayoutInflater(),false);
                tanaDialog.setControls(2,
                        httpRequest.parseJsonString("errormessage"),
                        1,
                        "Ok","");
            } else { //request failed
                pLoading.setVisibility(View.GONE);
                tMessage.setText(httpResultDescr);
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                tMessage.setVisibility(View.VISIBLE);
                bRetry.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * showDialog is false when the Retry button of an open dialog calls this, so that dialog is
     * reused; true creates it first. Either way initSecond switches it to the processing state
     * before the thread starts.
     */
    private void performAgain(Boolean showDialog) {
        if (showDialog) {
            tanaDialog.initFirst(TransactionDetail.this,getLayoutInflater(),false);
        }
        tanaDialog.initSecond("Processing...");

        new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                Uri.Builder builder = null;
                String httpRequestName = null;

                // Builds the order from the detail response as {"topups":[{...}]} with a single
                // entry: phone number, amount as bzdamount, an empty topupdate and setfavorite,
                // plus favoritedescription only when setfavorite is "1".
                if (type == 1) { //Top Up
                    String topupsString = null;
                    try {
                        JSONArray topups = new JSONArray();
                        JSONObject topup = new JSONObject();
                        topup.put("phonenumber",httpRequest.parseJsonString("phonenumber"));
                        topup.put("bzdamount",httpRequest.parseJsonString("amount"));
                        topup.put("topupdate","");
                        topup.put("setfavorite",httpRequest.parseJsonString("setfavorite"));
                        if (httpRequest.parseJsonString("setfavorite").equalsIgnoreCase("1")) {
                            topup.put("favoritedescription",httpRequest.parseJsonString("favoritedescription"));
                        }
                        topups.put(topup);

                        JSONObject topupstring = new JSONObject();
                        topupstring.put("topups",topups);
                        topupsString = topupstring.toString();
                    } catch (Exception ignored) {
                    }
                    builder = new Uri.Builder()
                            .appendQueryParameter("topups",topupsString);
                    httpRequestName = "validate-submit-top-up";
                } else if (type == 4) { //Gift Card
                    builder = new Uri.Builder()
                            .appendQueryParameter("giftcardtypeid",httpRequest.parseJsonString("giftcardtypeid"));
                    httpRequestName = "validate-submit-gift-card";
                }

                // performTransaction only calls this method for types 1 and 4, the two branches
                // that create builder; both request kinds get the same paymentmethod value.
                builder.appendQueryParameter("paymentmethod","99");

                httpRequestPerformAgain = tanaGlobal.sendHTTPRequest(httpRequestName,builder,"process this order");
                // On success the server's successmessage is kept for the one-click dialog; on
                // failure the request's error text is kept for the retry dialog.
                if (httpRequestPerformAgain.status == 1) { //Success!
                    httpResult = true;
                    httpResultDescr = httpRequestPerformAgain.parseJsonString("successmessage");
                } else {
                    httpResultDescr = httpRequestPerformAgain.errormessage;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        loadValidateResult();
                    }
                });
            }
        }).start();
    }

    /**
     * Three outcomes: a one-click order finishes here, a regular order continues on a payment
     * screen, and a failure stays in the open dialog.
     */
    private void loadValidateResult() { //UI thread
        if (httpResult) {
            // For a one-click order, a mode 5 dialog shows the success message and its Ok returns
            // to MainMenu; otherwise the dialog is closed before another screen opens.
            if (httpRequestPerformAgain.parseJsonInt("isoneclickorder") == 1) { //one-click order processed
                tanaDialog.setControls(5,httpResultDescr,2,"Ok","");
            } else {
                tanaDialog.dismiss();

                Intent intent = null;
                // paymentmethodused 1 packs the response fields into a ValidationItem for
                // Validation; any other value goes to ValidationBankTransfer with the whole
                // response JSON as a string and fromtype 1 marking this screen as the origin.
                if (httpRequestPerformAgain.parseJsonInt("paymentmethodused") == 1) { //paypal payment
                    ValidationItem validationItem = new ValidationItem(1,
                            httpRequestPerformAgain.parseJsonString("validatemessage"),
                            httpRequestPerformAgain.parseJsonInt("validationid"),
                            httpRequestPerformAgain.parseJsonDouble("paypalamount"),
                            httpRequestPerformAgain.parseJsonString("paypaldescription"),
                            httpRequestPerformAgain.parseJsonString("explanation"),
                            httpRequestPerformAgain.parseJsonString("firstlinedescription"),
                            httpRequestPerformAgain.parseJsonString("firstlineamount"),
                            httpRequestPerformAgain.parseJsonString("secondlinedescription"),
                            httpRequestPerformAgain.parseJsonString("secondlineamount"),
                            httpRequestPerformAgain.parseJsonString("thirdlinedescription"),
                            httpRequestPerformAgain.parseJsonString("thirdlineamount"),
                            httpRequestPerformAgain.parseJsonString("fourthlinedescription"),
                            httpRequestPerformAgain.parseJsonString("fourthlineamount"),
                            httpRequestPerformAgain.parseJsonString("fifthlinedescription"),
                            httpRequestPerformAgain.parseJsonString("fifthlineamount"),
                            httpRequestPerformAgain.parseJsonString("summary"));
                    intent = new Intent(this, Validation.class);
                    intent.putExtra("validationitem", validationItem);
                } else { //bank transfer
                    intent = new Intent(this, ValidationBankTransfer.class);
                    intent.putExtra("fromtype", 1); //1:transaction detail
                    intent.putExtra("jsonstring", httpRequestPerformAgain.jsonData.toString());
                }
                startActivity(intent);
            }
        } else { //validation error
            // A server errormessage means the order itself was rejected and is shown in mode 1
            // with Ok only, which just closes the dialog; otherwise mode 3 offers Retry, which
            // reruns performAgain(false) in the dialog that is still open.
            if (!httpRequestPerformAgain.parseJsonString("errormessage").isEmpty()) { //problem validating the order
                tanaDialog.setControls(1,
                        httpRequestPerformAgain.parseJsonString("errormessage"),
                        3,
                        "Ok","");
            } else { //request failed
                tanaDialog.setControls(3,
                        httpResultDescr,
                        3,
                        "Retry","Cancel");
            }
        }
    }

    /**
     * Reloads from scratch, repeating both the request and the full fill of the screen.
     */
    public void onRetryPressed(View view) {
        loadDetail();
    }

    /**
     * Reads the explanation from the detail response on each press; loadDetailResult hides this
     * control when the text is empty.
     */
    public void onExplanationPressed(View view) {
        tanaDialog.initFirst(TransactionDetail.this,getLayoutInflater(),true);
        tanaDialog.setControls(1,
                httpRequest.parseJsonString("explanation"),
                1,
                "Ok","");
    }

    /**
     * For example, oneClickOrder 1 with type 4 shows "Are you sure you want to purchase this gift
     * card?" in a mode 4 dialog, and Yes then calls performTransaction; with any other
     * oneClickOrder value the order starts at once.
     */
    public void onPerformPressed(View view) {
        if (oneClickOrder == 1) {
            String orderMessage = "perform this transaction?";
            if (type == 1) {
                orderMessage = "perform this top up?";
            } else if (type == 4) {
                orderMessage = "purchase this gift card?";
            }
            tanaDialog.initFirst(TransactionDetail.this,getLayoutInflater(),true);
            tanaDialog.setControls(4,
                    "Are you sure you want to "+orderMessage,
                    1,
                    "Yes","No");
        } else { //regular order
            performTransaction();
        }
    }

    /**
     * Top ups and gift cards are reordered directly through performAgain. A bill payment instead
     * opens PerformBillPay with a FavoriteItem built from the detail response, and the user
     * finishes it there.
     */
    private void performTransaction() {
        if (type == 1 || type == 4) { //Top Up and Gift Card
            performAgain(true);
        } else if (type == 2) { //Bill Payment
            FavoriteItem favoriteItem = new FavoriteItem(httpRequest.parseJsonInt("companycode"),
                    httpRequest.parseJsonString("companydescription"),
                    httpRequest.parseJsonString("detail1"),
                    httpRequest.parseJsonString("detail2"),
                    httpRequest.parseJsonString("favoritedescription"));
            Intent intent = new Intent(this, PerformBillPay.class);
            intent.putExtra("favoriteitem",favoriteItem);
            startActivity(intent);
        }
    }

    /**
     * With a followupmessage the tap starts the Play in-app review flow and logs each stage;
     * without one it opens ComposeMessage, matching the "Chat with support" label set for
     * attentionneeded.
     */
    public void onMessagePressed(View view) {
        if (httpRequest.validJsonValue("followupmessage")) {
            tanaGlobal.sendLogMessage(35,"start rate app process");

            ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
            Task<ReviewInfo> request = manager.requestReviewFlow();
            // Runs when requestReviewFlow completes; only a successful task yields the ReviewInfo
            // needed to launch the flow.
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(TransactionDetail.this, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished, whatever the result
                        tanaGlobal.sendLogMessage(36, "rate app process complete");
                    });
                } else {
                    // Review flow unavailable, open the store listing instead
                    String appName = getPackageName();
                    // The market: scheme needs an installed store app; when no activity handles
                    // it, the web address of the same listing is opened instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appName)));
                        tanaGlobal.sendLogMessage(37, "rate app process through market uri");
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                        tanaGlobal.sendLogMessage(38, "rate app process through play store url");
                    }
                }
            });
        } else {
            Intent intent = new Intent(this, ComposeMessage.class);
            startActivity(intent);
        }
    }

    /**
     * dismiss defaults to true, so any button not handled below, such as Cancel or the Ok of a
     * mode 1 dialog, only closes the dialog.
     */
    public void onDialogButtonPressed(View view) {
        Boolean dismiss = true;
        if (tanaDialog.mode == 2) {
            if (view.getId() == R.id.bDialogButton1) { //Ok!
                // Mode 2 comes only from a failed detail load, so Ok leaves a screen that has
                // nothing to show.
                finish();
            }
        } else if (tanaDialog.mode == 3) {
            if (view.getId() == R.id.bDialogButton1) { //Retry
                performAgain(false);
                // The dialog stays open because performAgain(false) puts this same dialog back
                // into the processing state.
                dismiss = false;
            }
        } else if (tanaDialog.mode == 4) {
            if (view.getId() == R.id.bDialogButton1) { //Yes
                // For top ups and gift cards, performAgain re-initialises this same dialog, so
                // dismissing it here would close the processing state. A bill payment opens
                // PerformBillPay instead, so its dialog is closed.
                performTransaction();
                dismiss = (type == 2);
            }
        } else if (tanaDialog.mode == 5) { //Return to Main Menu
            if (view.getId() == R.id.bDialogButton1) { //Ok
                Intent intent = new Intent(this,MainMenu.class);
                // Clearing the task leaves MainMenu as the only activity, so Back cannot return to
                // the finished order.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
        if (dismiss) {
            tanaDialog.dismiss();
        }
    }


}
