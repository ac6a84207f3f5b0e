/*
 * Builds a gift card order form from server data and submits the order. loadGiftCards fetches
 * payment methods, gift card companies with their amounts, a default payment method and a
 * one-click flag on a worker thread. loadScreen then fills three spinners, each starting with a
 * placeholder entry, and choosing a company rebuilds the amount spinner from that company's
 * amounts. Pay checks that all three spinners hold a real choice and may ask for confirmation. It
 * then sends the gift card type id and payment method id resolved from the selected labels. The
 * server's reply ends either in a success dialog leading back to the main menu or in the bank
 * transfer validation screen, which receives the full response.
 */
package com.zallerex.ecreditbelize;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseGiftCard extends AppCompatActivity {

    /**
     * Holds the response of the last submit call; the load uses a local request instead. The
     * result callback reads it, and its JSON is passed as-is to the bank transfer screen.
     */
    TanaHTTPRequest httpRequest;
    /**
     * Written on the worker thread before the result runnable is posted, read by the result method
     * on the UI thread, and reset to false at the start of every call.
     */
    Boolean httpResult;
    String httpResultDescr;
    TanaGlobal tanaGlobal;
    TanaProcessDialog tanaDialog = new TanaProcessDialog();

    /**
     * These texts sit at position 0 of their spinners. validateBasicInput treats a selection equal
     * to one of them, ignoring case, as no choice.
     */
    static final String companyComboBoxString = "Select gift card type";
    static final String amountComboBoxString = "Select amount";
    static final String paymentComboBoxString = "Select payment method";

    /**
     * Replaced on each load and kept in server order, which is the order shown in the spinners
     * after the placeholder.
     */
    ArrayList<GiftCardItem> giftCardItems = new ArrayList<>();
    ArrayList<PaymentMethodItem> paymentMethodItems = new ArrayList<>();

    Button bPay;
    Button bRetry;
    ProgressBar pLoading;
    TextView tMessage;
    RelativeLayout rMain;
    Spinner sCompany;
    Spinner sAmount;
    Spinner sPaymentMethod;
    /**
     * Reused for every spinner. After loadScreen it points at the payment method adapter, and
     * toggleAmountOptions later replaces it with the amount adapter.
     */
    ArrayAdapter<String> adapter;

    /**
     * A value of 1 relabels the Pay button and adds a confirmation step before submitting.
     */
    int oneClickOrder;
    /**
     * Values above 0 preselect the payment method with this id.
     */
    int defaultPaymentMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.initGlobalVars();

        setContentView(R.layout.activity_purchase_gift_card);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);
        rMain = findViewById(R.id.rMain);
        sCompany = findViewById(R.id.sCompany);
        sAmount = findViewById(R.id.sAmount);
        sPaymentMethod = findViewById(R.id.sPaymentMethod);
        bPay = findViewById(R.id.bPay);

        loadGiftCards();
    }

    private void loadGiftCards() {

        // Also reached through Retry, so it resets from the error state and keeps the form hidden
        // until data arrives.
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);
        rMain.setVisibility(View.INVISIBLE);

        new Thread(new Runnable() {
            public void run() {

                httpResult = false;
                httpResultDescr = "";

                // The load sends no form parameters.
                TanaHTTPRequest loadRequest = tanaGlobal.sendHTTPRequest("load-purchase-gift-card", null,
                        "load this screen");
                if (loadRequest.status == 1) {
                    httpResult = true;

                    defaultPaymentMethod = loadRequest.parseJsonInt("paymentmethod");
                    oneClickOrder = loadRequest.parseJsonInt("oneclickorder");

                    // Each array is parsed only when present, into a list replaced first, so a
                    // retry never keeps items from a failed load. A parse error fails the load.
                    paymentMethodItems = new ArrayList<>();
                    giftCardItems = new ArrayList<>();
                    if (loadRequest.validJsonValue("paymentmethodarray")) {
                        try {
                            JSONArray loadJsonArray = new JSONArray(loadRequest.jsonData.getString("paymentmethodarray"));

                            for (int i=0; i<loadJsonArray.length(); i++) {
                                JSONObject loadJsonObject = loadJsonArray.getJSONObject(i);

                                // optInt and optString give 0 and "" for missing fields, so an
                                // incomplete entry still loads.
                                PaymentMethodItem paymentMethodItem = new PaymentMethodItem(
                                        loadJsonObject.optInt("methodid"),
                                        loadJsonObject.optString("description")
                                );
                                paymentMethodItems.add(paymentMethodItem);
                            }

                        } catch (JSONException e) {
                            // Items parsed before the error stay in the list, but with httpResult
                            // false the screen shows the error and Retry instead of the form.
                            httpResult = false;
                            httpResultDescr = "Our server encountered an error when trying to load the screen. " +
                                    "Error code 1. Please try again.";
                        }
                    }

                    if (loadRequest.validJsonValue("giftcardarray")) {
                        try {
                            JSONArray loadJsonArray = new JSONArray(loadRequest.jsonData.getString("giftcardarray"));

                            for (int i=0; i<loadJsonArray.length(); i++) {
                                JSONObject loadJsonObject = loadJsonArray.getJSONObject(i);

                                GiftCardItem giftCardItem = new GiftCardItem(
                                        loadJsonObject.optInt("companyid"),
                                        loadJsonObject.optString("companyname"),
                                        loadJsonObject.getJSONArray("amounts")
                                );
                                giftCardItems.add(giftCardItem);
                            }

                        } catch (JSONException e) {
                            httpResult = false;
                            httpResultDescr = "Our server encountered an error when trying to load the screen. " +
                                    "Error code 1. Please try again.";
                        }
                    }

                } else {
                    httpResultDescr = loadRequest.errormessage;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        loadGiftCardsResult();
                    }
                });
            }
        }).start();
    }

    private void loadGiftCardsResult() {
        if (httpResult) {

            // The spinners are filled before the form becomes visible.
            loadScreen();

            rMain.setVisibility(View.VISIBLE);
            pLoading.setVisibility(View.GONE);
            tMessage.setVisibility(View.GONE);
            bRetry.setVisibility(View.GONE);

        } else {
            pLoading.setVisibility(View.GONE);
            tMessage.setText(httpResultDescr);
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);
            bRetry.setVisibility(View.VISIBLE);
        }
    }

    private void loadScreen() {

        ArrayList<String> companySpinnerArray = new ArrayList<String>();
        companySpinnerArray.add(companyComboBoxString);
        for (GiftCardItem loopGiftCardItem : giftCardItems) {
            companySpinnerArray.add(loopGiftCardItem.companyName);
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, companySpinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sCompany.setAdapter(adapter);
        // Every company selection rebuilds the amount spinner, which also resets any amount chosen
        // before.
        sCompany.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                toggleAmountOptions();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        ArrayList<String> paymentMethodSpinnerArray = new ArrayList<String>();
        paymentMethodSpinnerArray.add(paymentComboBoxString);
        for (PaymentMethodItem loopPaymentMethodItem : paymentMethodItems) {
            paymentMethodSpinnerArray.add(loopPaymentMethodItem.description);
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, paymentMethodSpinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sPaymentMethod.setAdapter(adapter);
        sPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // This must follow the payment adapter assignment because getPosition searches the adapter
        // field. The id is mapped to its description by loadPaymentMethodName, and the description
        // to its spinner position.
        if (defaultPaymentMethod > 0) {
            int spinnerPosition = adapter.getPosition(tanaGlobal.loadPaymentMethodName(paymentMethodItems, defaultPaymentMethod));
            sPaymentMethod.setSelection(spinnerPosition);
        }

        if (oneClickOrder == 1) {
            bPay.setText("1 CLICK PAY");
        }
    }

    private void toggleAmountOptions() {

        ArrayList<String> amountSpinnerArray = new ArrayList<String>();
        amountSpinnerArray.add(amountComboBoxString);
        for (GiftCardItem loopGiftCardItem : giftCardItems) {
            // Matching is by name, ignoring case. With the placeholder selected, no company
            // matches and only the amount placeholder remains. If two companies share a name, both
            // amount lists are added.
            if (sCompany.getSelectedItem().toString().equalsIgnoreCase(loopGiftCardItem.companyName)) {
                for (AmountItem loopAmountItem : loopGiftCardItem.amounts) {
                    amountSpinnerArray.add(loopAmountItem.amountDescription);
                }
            }
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, amountSpinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sAmount.setAdapter(adapter);
    }

    public void onRetryPressed(View view) {
        loadGiftCards();
    }

    public void onPayPressed(View view) {

        if (!validateBasicInput()) {
            return;
        }

        // With one-click ordering, a mode 6 Yes/No confirmation is shown first, and Yes submits
        // through onDialogButtonPressed.
        if (oneClickOrder == 1) {
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(6, "Are you sure you want to purchase this gift card?",
                    1, "Yes", "No");
        } else {
            validateGiftCard(true);
        }
    }

    private void validateGiftCard(Boolean resetDialog) {

        // False when retrying from the error dialog, which keeps the dialog showing and switches
        // it back to "Processing...".
        if (resetDialog) {
            tanaDialog.initFirst(this, getLayoutInflater(), false);
        }
        tanaDialog.initSecond("Processing...");

        new Thread(new Runnable() {
            public void run() {

                httpResult = false;
                httpResultDescr = "";

                // giftcardtypeid comes from loadGiftCardTypeId and is 0 when nothing matches;
                // paymentmethod is the id found for the selected description by
                // loadPaymentMethodId.
                Uri.Builder formBuilder = new Uri.Builder()
                        .appendQueryParameter("giftcardtypeid", String.valueOf(loadGiftCardTypeId()))
                        .appendQueryParameter("paymentmethod", String.valueOf(tanaGlobal.loadPaymentMethodId(paymentMethodItems, sPaymentMethod.getSelectedItem().toString())));

                httpRequest = tanaGlobal.sendHTTPRequest("validate-submit-gift-card", formBuilder,
                        "process this order");
                if (httpRequest.status == 1) {
                    httpResult = true;
                    // On success the server's message is kept for the one-click dialog.
                    httpResultDescr = httpRequest.parseJsonString("successmessage");

                } else {
                    httpResultDescr = httpRequest.errormessage;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        loadValidateResult();
                    }
                });
            }
        }).start();
    }

    private void loadValidateResult() {
        if (httpResult) {
            // The server's isoneclickorder field decides the path, not the oneClickOrder value
            // from the load.
            if (httpRequest.parseJsonInt("isoneclickorder") == 1) {
                tanaDialog.setControls(5, httpResultDescr, 2, "Ok", "");
            } else {

                tanaDialog.dismiss();

                // Passes fromtype 1 and the whole response JSON to the bank transfer screen.
                Intent intent = new Intent(this, ValidationBankTransfer.class);
                intent.putExtra("fromtype", 1);
                intent.putExtra("jsonstring", httpRequest.jsonData.toString());
                startActivity(intent);
            }

        } else if (!httpRequest.parseJsonString("errormessage").isEmpty()) {
            // A non-empty "errormessage" field in the response JSON is shown with a single Ok
            // button (mode 1) and no retry. Otherwise the request's error text gets Retry and
            // Cancel (mode 3).
            tanaDialog.setControls(1, httpRequest.parseJsonString("errormessage"), 3, "Ok", "");

        } else {
            tanaDialog.setControls(3, httpResultDescr, 3, "Retry", "Cancel");
        }
    }

    private boolean validateBasicInput() {
        String message = "";

        // Only the first missing choice is reported, checked in the order company, amount, payment
        // method; e.g. with nothing selected the message is "You did not select a gift card type."
        if (sCompany.getSelectedItem().toString().equalsIgnoreCase(companyComboBoxString)) {
            message = message.concat("You did not select a gift card type.");
        } else if (sAmount.getSelectedItem().toString().equalsIgnoreCase(amountComboBoxString)) {
            message = message.concat("You did not select an amount.");
        } else if (sPaymentMethod.getSelectedItem().toString().equalsIgnoreCase(paymentComboBoxString)) {
            message = message.concat("You did not select a payment method.");
        }

        if (message.length() > 0) {
            // Shown in a new mode 1 dialog whose Ok button only dismisses it, and no request is
            // sent.
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(1, message, 3, "Ok", "");
            return false;
        }

        return true;
    }

    public void onDialogButtonPressed(View view) {
        Boolean doDismiss = true;
        // In mode 3 the first button retries with the same dialog. In mode 5 it clears the task
        // and opens MainMenu, then finishes this screen. In mode 6 it submits with a new dialog.
        // Every other case, including mode 5, still dismisses the dialog.
        if (tanaDialog.mode == 3) {
            if (view.getId() == R.id.bDialogButton1) {
                doDismiss = false;
                validateGiftCard(false);
            }
        } else if (tanaDialog.mode == 5) {
            if (view.getId() == R.id.bDialogButton1) {
                Intent intent = new Intent(this, MainMenu.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        } else if (tanaDialog.mode == 6) {
            if (view.getId() == R.id.bDialogButton1) {
                doDismiss = false;
                validateGiftCard(true);
            }
        }

        if (doDismiss) {
            tanaDialog.dismiss();
        }
    }

    /**
     * Returns the type id of the first amount whose description matches the selected amount,
     * within a company whose name matches the selected company. Returns 0 when nothing matches,
     * and that 0 is sent as-is.
     */
    private int loadGiftCardTypeId() {
        for (GiftCardItem loopGiftCardItem : giftCardItems) {
            if (sCompany.getSelectedItem().toString().equalsIgnoreCase(loopGiftCardItem.companyName)) {
                for (AmountItem loopAmountItem : loopGiftCardItem.amounts) {
                    if (loopAmountItem.amountDescription.equalsIgnoreCase(sAmount.getSelectedItem().toString())) {
                        return loopAmountItem.giftCardTypeId;
                    }
                }
            }
        }

        return 0;
    }

    public void onMessagePressed(View view) {
        // Opens the message screen with fromtype 1.
        Intent intent = new Intent(this, ComposeMessage.class);
        intent.putExtra("fromtype", 1);
        startActivity(intent);
    }
}
