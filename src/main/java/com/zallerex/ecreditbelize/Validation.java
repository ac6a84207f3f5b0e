/*
 * Lays out a validated order from a ValidationItem passed in the intent and starts PayPal's
 * PaymentActivity for its amount. When PayPal returns a payment id, a worker thread posts that id
 * with the validation id to "submit-paypal-payment", then hands the result to the UI thread
 * through runOnUiThread. A single TanaProcessDialog serves every message, and the mode passed to
 * setControls decides what onDialogButtonPressed does next: resubmit, go to MainMenu, or just
 * close. The fields httpResult, httpResultDescr and httpRequest are written on the worker thread
 * and read in loadSubmitResult only after runOnUiThread has queued it.
 */
package com.zallerex.ecreditbelize;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.paypal.android.sdk.payments.PaymentActivity;

/**
 * Shows a PayPal order from the "validationitem" extra (type 1 top up, 2 bill payment) and pays it
 * through the PayPal payment screen. Only a paid answer is reported to the server.
 */
public class Validation extends AppCompatActivity {
    /**
     * Set in onCreate and read for the PayPal client id, the environment and the HTTP call.
     */
    TanaGlobal tanaGlobal;
    /**
     * Reused for the failure, processing, result and explanation dialogs; its mode field is what
     * onDialogButtonPressed branches on.
     */
    TanaProcessDialog tanaDialog = new TanaProcessDialog();

    /**
     * Holds the last submit response so that loadSubmitResult can read its errormessage on the UI
     * thread.
     */
    TanaHTTPRequest httpRequest;
    /**
     * Reset to false at the start of each worker run and set true only when the status is 1.
     */
    Boolean httpResult;
    String httpResultDescr;

    /**
     * Every later method dereferences this without a null check, so the caller must put a
     * ValidationItem under "validationitem".
     */
    ValidationItem validationItem;
    /**
     * Set only when PayPal returns a payment id. A Retry resends this stored id without going
     * through PayPal again.
     */
    String payPalId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application class to be TanaGlobal.
        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.initGlobalVars();

        setContentView(R.layout.activity_validation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If the extra is missing this is null, and the setText call below fails on it.
        validationItem = (ValidationItem) getIntent().getSerializableExtra("validationitem");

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

        // The isEmpty checks that follow require each text field to be a non-null string, where
        // empty means absent.
        tTopMessage.setText(validationItem.validatemessage);
        tSummary.setText(validationItem.summary);

        // The explanation text is only shown through onExplanationPressed.
        if (validationItem.explanation.isEmpty()) {
            tExplanation.setVisibility(View.GONE);  //only visible when needed
        }

        // Each row is hidden only when its description is empty, as in TransactionDetail.
        if (validationItem.firstlinedescription.isEmpty()) {
            lFirstLineLayout.setVisibility(View.GONE);
        } else {
            tFirstLineDescription.setText(validationItem.firstlinedescription);
            tFirstLineAmount.setText(validationItem.firstlineamount);
        }

        if (validationItem.secondlinedescription.isEmpty()) {
            lSecondLineLayout.setVisibility(View.GONE);
        } else {
            tSecondLineDescription.setText(validationItem.secondlinedescription);
            tSecondLineAmount.setText(validationItem.secondlineamount);
        }

        if (validationItem.thirdlinedescription.isEmpty()) {
            lThirdLineLayout.setVisibility(View.GONE);
        } else {
            tThirdLineDescription.setText(validationItem.thirdlinedescription);
            tThirdLineAmount.setText(validationItem.thirdlineamount);
        }

        if (validationItem.fourthlinedescription.isEmpty()) {
            lFourthLineLayout.setVisibility(View.GONE);
        } else {
            tFourthLineDescription.setText(validationItem.fourthlinedescription);
            tFourthLineAmount.setText(validationItem.fourthlineamount);
        }

        if (validationItem.fifthlinedescription.isEmpty()) {
            lFifthLineLayout.setVisibility(View.GONE);
        } else {
            tFifthLineDescription.setText(validationItem.fifthlinedescription);
            tFifthLineAmount.setText(validationItem.fifthlineamount);
        }
    }

    /**
     * The amount and description come straight from the item, and the currency is always USD.
     */
    public void onPayPressed(View view) {
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_CLIENT_ID, tanaGlobal.configClientId);
        intent.putExtra(PaymentActivity.EXTRA_ENVIRONMENT, tanaGlobal.payPalEnvironment);
        intent.putExtra(PaymentActivity.EXTRA_AMOUNT, validationItem.paypalamount);
        intent.putExtra(PaymentActivity.EXTRA_CURRENCY, "USD");
        intent.putExtra(PaymentActivity.EXTRA_DESCRIPTION, validationItem.paypaldescription);
        // Request code 1 must match the check in onActivityResult; results that carry any other
        // code are ignored.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code falls through with nothing done.
        if (requestCode == 1) { //PayPal payment
            // Only RESULT_OK with a payment id counts as paid; anything else leaves the order
            // unpaid and nothing is sent.
            if (resultCode == RESULT_OK && data != null && data.getStringExtra(PaymentActivity.EXTRA_PAYMENT_ID) != null) {
                // Kept in the field so that a Retry through submitPayment(false) can post it
                // again.
                payPalId = data.getStringExtra(PaymentActivity.EXTRA_PAYMENT_ID);
                // Logged once here, so a Retry of the submit does not log the purchase again.
                tanaGlobal.logFbEvent(validationItem.paypalamount, validationItem.type == 2 ? "Bill Payment" : "Top Up");
                // True, because after returning from PayPal no dialog is open yet.
                submitPayment(true);
            } else {
                tanaDialog.initFirst(Validation.this,getLayoutInflater(),true);
                // Mode 1 has no branch in onDialogButtonPressed, so Ok only dismisses and the
                // order screen stays open for another try.
                tanaDialog.setControls(1,
                        "The PayPal payment was not completed, so this order has not been paid.",
                        3,
                        "Ok","");
            }
        }
    }

    /**
     * showDialog is false only on a Retry, when the mode 3 dialog is still showing.
     */
    private void submitPayment(Boolean showDialog) {
        if (showDialog) {
            tanaDialog.initFirst(Validation.this,getLayoutInflater(),false);
        }
        // Runs on both paths, so the open dialog switches to the processing text before the thread
        // starts.
        tanaDialog.initSecond("Processing...");

        new Thread(new Runnable() {
            public void run() {
                // Reset here so that a Retry cannot inherit the outcome of the previous attempt.
                httpResult = false;
                httpResultDescr = "";

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("validationid",String.valueOf(validationItem.validationid))
                        .appendQueryParameter("paypalid",payPalId);
                // The finished request is read right after this returns, so the call blocks this
                // worker thread rather than the UI thread.
                httpRequest = tanaGlobal.sendHTTPRequest("submit-paypal-payment",builder,"process your payment");
                // Any status other than 1 counts as failure, and the request's errormessage
                // becomes the dialog text.
                if (httpRequest.status == 1) { //Success!
                    httpResult = true;
                    httpResultDescr = httpRequest.parseJsonString("successmessage");
                } else {
                    httpResultDescr = httpRequest.errormessage;
                }

                // Dialog and view updates must run on the UI thread, so the result is posted back
                // to it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadSubmitResult();
                    }
                });
            }
        }).start();
    }

    /**
     * On success, mode 5 makes Ok in onDialogButtonPressed open MainMenu.
     */
    private void loadSubmitResult() { //UI thread
        if (httpResult) {
            tanaDialog.setControls(5,httpResultDescr,2,"Ok","");
        } else {
            // A server-supplied errormessage is shown with Ok only. An empty one means the request
            // itself failed, so mode 3 offers Retry.
            if (!httpRequest.parseJsonString("errormessage").isEmpty()) {
                tanaDialog.setControls(1,
                        httpRequest.parseJsonString("errormessage"),
                        3,
                        "Ok","");
            } else { //request failed
                // Button 1 is Retry and button 2 is Cancel; Cancel falls through to dismiss, which
                // leaves the order unsubmitted.
                tanaDialog.setControls(3,
                        httpResultDescr,
                        3,
                        "Retry","Cancel");
            }
        }
    }

    /**
     * Shown in mode 1, so its Ok only dismisses.
     */
    public void onExplanationPressed(View view) {
        tanaDialog.initFirst(Validation.this,getLayoutInflater(),true);
        tanaDialog.setControls(1,
                validationItem.explanation,
                1,
                "Ok","");
    }

    /**
     * dismiss stays true in every branch except Retry in mode 3.
     */
    public void onDialogButtonPressed(View view) {
        Boolean dismiss = true;
        // Mode 1, any other mode, and button 2 in any mode reach only the dismiss at the end.
        if (tanaDialog.mode == 3) {
            if (view.getId() == R.id.bDialogButton1) { //Retry
                // The dialog is already open, so submitPayment(false) only switches it to
                // "Processing..."; it must not be dismissed here.
                submitPayment(false);
                dismiss = false;
            }
        } else if (tanaDialog.mode == 5) { //Return to Main Menu
            if (view.getId() == R.id.bDialogButton1) { //Ok
                Intent intent = new Intent(this,MainMenu.class);
                // Clearing the task makes MainMenu the only activity, so Back cannot return to a
                // paid order.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Without finish this activity would stay alive in memory until the cleared task
                // ends.
                finish();
            }
        }
        if (dismiss) {
            tanaDialog.dismiss();
        }
    }
}
