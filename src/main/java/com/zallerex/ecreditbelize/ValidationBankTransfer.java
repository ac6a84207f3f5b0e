/*
 * Shows a bank transfer order and reports the user's transfer to the server. onCreate chooses
 * where the order comes from: fromtype 1 wraps the passed JSON and counts as loaded, and any other
 * value fetches it in loadDetail on a worker thread. Both paths end in loadDetailResult on the UI
 * thread. "Transfer done" runs submitTransfer on another worker thread, and loadSubmitResult then
 * puts the shared tanaDialog into a mode that onDialogButtonPressed dispatches on. httpResult and
 * httpResultDescr are shared by both flows: each worker thread writes them before posting to the
 * UI thread, which reads them.
 */
package com.zallerex.ecreditbelize;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows a bank transfer order and lets the user report the transfer as done. fromtype 1 gets the
 * whole validate response in "jsonstring"; fromtype 2 loads the order of "id" from the server.
 */
public class ValidationBankTransfer extends AppCompatActivity {
    TanaGlobal tanaGlobal;
    /**
     * One dialog object serves every popup here, so its mode field, set by setControls, is what
     * onDialogButtonPressed uses to decide what a button means.
     */
    TanaProcessDialog tanaDialog = new TanaProcessDialog();

    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;

    TanaHTTPRequest httpRequest;
    /**
     * Kept apart from httpRequest, which holds the order that submitTransfer and the explanation
     * dialog read.
     */
    TanaHTTPRequest httpRequestSubmit;
    /**
     * Written by whichever worker thread ran last and read on the UI thread only after
     * runOnUiThread, so the load and submit flows must not run at once.
     */
    Boolean httpResult;
    String httpResultDescr;

    Integer fromType;
    Integer id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.initGlobalVars();

        setContentView(R.layout.activity_validation_bank_transfer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);

        Intent intent = getIntent();
        // A missing fromtype gives 0, which like any value other than 1 takes the server branch; a
        // missing id is sent as 0.
        fromType = intent.getIntExtra("fromtype",0);
        id = intent.getIntExtra("id",0);

        if (fromType == 1) { //order from the validate response
            httpRequest = new TanaHTTPRequest(intent.getStringExtra("jsonstring"));
            // No request ran, so success is set by hand; loadDetailResult then reads every field
            // straight from the supplied JSON.
            httpResult = true;
            loadDetailResult();
        } else { //order loaded from the server
            loadDetail();
        }
    }

    private void loadDetail() {
        // Also reached from onRetryPressed, so the error views left by a failed attempt are hidden
        // before the spinner shows.
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {
                // Reset first so a result left by an earlier attempt or by a submit cannot leak
                // into this one.
                httpResult = false;
                httpResultDescr = "";

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id",String.valueOf(id));
                // Blocking call, which is why it runs off the UI thread; status 1 is the only
                // value treated as success.
                httpRequest = tanaGlobal.sendHTTPRequest("load-bank-transfer",builder,"load this bank transfer");
                if (httpRequest.status == 1) { //Success!
                    httpResult = true;
                } else {
                    httpResultDescr = httpRequest.errormessage;
                }

                // Views may only be touched on the UI thread, so the result is handed back through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadDetailResult();
                    }
                });
            }
        }).start();
    }

    private void loadDetailResult() { //UI thread
        // True either from the fromtype 1 path or from status 1 in loadDetail.
        if (httpResult) {
            RelativeLayout rMain = findViewById(R.id.rMain);
            TextView tTopMessage = findViewById(R.id.tTopMessage);
            TextView tSummary = findViewById(R.id.tSummary);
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

            // validatemessage holds the transfer instructions.
            tTopMessage.setText(httpRequest.parseJsonString("validatemessage"));
            tSummary.setText(httpRequest.parseJsonString("summary"));

            // The explanation text is only shown through onExplanationPressed.
            if (httpRequest.parseJsonString("explanation").isEmpty()) {
                tExplanation.setVisibility(View.GONE);  //only visible when needed
            }

            // Each row is hidden only when its description is empty, as in TransactionDetail.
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

            // Loading, message and Retry views are hidden and the main layout shown only after
            // every row is filled, so a half-filled order is never visible.
            pLoading.setVisibility(View.GONE);
            tMessage.setVisibility(View.GONE);
            bRetry.setVisibility(View.GONE);
            rMain.setVisibility(View.VISIBLE);  //all good
        } else {
            // A server-supplied errormessage means this order cannot be shown. The mode 2
            // dialog's Ok closes the activity. A transport failure instead shows the inline
            // message with Retry.
            if (!httpRequest.parseJsonString("errormessage").isEmpty()) { //problem loading the order
                pLoading.setVisibility(View.GONE);
                tMessage.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);
                tanaDialog.initFirst(ValidationBankTransfer.this,getLayoutInflater(),false);
                tanaDialog.setControls(2,
                        httpRequest.parseJsonString("errormessage"),
                        1,
                        "Ok","");
            } else { //request failed
                pLoading.setVisibility(View.GONE);
                tMessage.setText(httpResultDescr);
                // The error color is kept as a string resource and parsed here, so it must be a
                // form Color.parseColor accepts.
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                tMessage.setVisibility(View.VISIBLE);
                bRetry.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * showDialog is false only on Retry, where the dialog is already showing and only needs
     * switching back to the processing state.
     */
    private void submitTransfer(Boolean showDialog) {
        if (showDialog) {
            tanaDialog.initFirst(ValidationBankTransfer.this,getLayoutInflater(),false);
        }
        tanaDialog.initSecond("Processing...");

        new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("validationid",String.valueOf(httpRequest.parseJsonInt("validationid")));
                httpRequestSubmit = tanaGlobal.sendHTTPRequest("submit-bank-transfer",builder,"report your bank transfer");
                if (httpRequestSubmit.status == 1) { //Success!
                    httpResult = true;
                    // A successful submit puts the server's successmessage into httpResultDescr,
                    // which becomes the text of the mode 5 dialog.
                    httpResultDescr = httpRequestSubmit.parseJsonString("successmessage");
                } else {
                    httpResultDescr = httpRequestSubmit.errormessage;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        loadSubmitResult();
                    }
                });
            }
        }).start();
    }

    private void loadSubmitResult() { //UI thread
        if (httpResult) {
            // Mode 5 makes Ok in onDialogButtonPressed go to MainMenu.
            tanaDialog.setControls(5,httpResultDescr,2,"Ok","");
        } else {
            // A server-supplied errormessage is shown with Ok only. An empty one means the request
            // itself failed, so mode 3 offers Retry.
            if (!httpRequestSubmit.parseJsonString("errormessage").isEmpty()) {
                // Mode 1 has no branch in onDialogButtonPressed, so Ok only closes the dialog and
                // the user stays on the order.
                tanaDialog.setControls(1,
                        httpRequestSubmit.parseJsonString("errormessage"),
                        3,
                        "Ok","");
            } else { //request failed
                // Mode 3 makes button 1 retry the submit; "Cancel" falls through to a plain
                // dismiss.
                tanaDialog.setControls(3,
                        httpResultDescr,
                        3,
                        "Retry","Cancel");
            }
        }
    }

    /**
     * Retry is only made visible after a transport failure, so it always refetches from the
     * server, even for a fromtype 1 order.
     */
    public void onRetryPressed(View view) {
        loadDetail();
    }

    public void onExplanationPressed(View view) {
        // The explanation is read from httpRequest, which still holds the order because submit
        // results go into httpRequestSubmit.
        tanaDialog.initFirst(ValidationBankTransfer.this,getLayoutInflater(),true);
        tanaDialog.setControls(1,
                httpRequest.parseJsonString("explanation"),
                1,
                "Ok","");
    }

    public void onTransferDonePressed(View view) {
        // The dialog is created here because none is open yet.
        submitTransfer(true);
    }

    public void onDialogButtonPressed(View view) {
        // Every path dismisses the dialog except a mode 3 Retry, which keeps it open to show
        // progress.
        Boolean dismiss = true;
        // Mode 2 is set only when the order could not be loaded, so Ok leaves the screen.
        if (tanaDialog.mode == 2) {
            if (view.getId() == R.id.bDialogButton1) { //Ok!
                // finish runs before the dismiss below, so the dialog is closed as the activity
                // leaves.
                finish();
            }
        } else if (tanaDialog.mode == 3) {
            if (view.getId() == R.id.bDialogButton1) { //Retry
                // The dialog is already open, so submitTransfer(false) only switches it to
                // "Processing..."; it must not be dismissed here.
                submitTransfer(false);
                dismiss = false;
            }
        } else if (tanaDialog.mode == 5) { //Return to Main Menu
            if (view.getId() == R.id.bDialogButton1) { //Ok
                Intent intent = new Intent(this,MainMenu.class);
                // Clearing the task makes MainMenu the only activity, so Back cannot return to a
                // reported transfer.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
        // Mode 1 and any button not matched above arrive here and only close the dialog.
        if (dismiss) {
            tanaDialog.dismiss();
        }
    }
}
