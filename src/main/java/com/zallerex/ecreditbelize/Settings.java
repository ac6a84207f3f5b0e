/*
 * Shows the user's account preferences from the server and lets them be changed and saved.
 * onCreate binds the views and calls loadSettings, which runs the blocking "load-setting" request
 * on a worker thread and hands the outcome to loadSettingsResult on the UI thread. That method
 * fills the switches, text fields and payment-method spinner. Saving first passes
 * validateBasicInput, then saveSetting posts every control's value with "update-setting" and
 * reports through a shared process dialog. Worker threads and UI callbacks share httpRequest,
 * httpResult and httpResultDescr, so each result handler must run only after its thread has set
 * them.
 */
package com.zallerex.ecreditbelize;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends AppCompatActivity {

    EditText eContactDetail;
    EditText eEmailTopUpReceipt;
    Spinner sPaymentMethod;

    Switch sOneClickOrder;
    Switch sEmailTopUpReceipt;
    Switch sContactDetail;
    Switch sNotifyBtlPromotion;
    Switch sNotifySmartPromotion;
    Switch sNotifyTopUpReceipt;

    TextView tPaymentMethod;

    RelativeLayout rMain;

    TextView tLearnOneClickOrder;

    Button bSave;

    /**
     * Filled by loadPaymentMethodSpinner from the response's "paymentmethodarray" in server order.
     * The spinner shows the items' descriptions, and saving maps the selected text back to a
     * method id through this list.
     */
    ArrayList<PaymentMethodItem> paymentMethodItems;

    TanaGlobal tanaGlobal;
    TanaHTTPRequest httpRequest;
    /**
     * Written by the worker thread in loadSettings or saveSetting and read by loadSettingsResult
     * or loadSaveResult after runOnUiThread posts them. httpResultDescr holds the request's error
     * message only on failure and is otherwise empty.
     */
    Boolean httpResult;
    String httpResultDescr;

    /**
     * One dialog is reused for validation messages, save progress and outcome, and the one-click
     * help text. onDialogButtonPressed reads its mode to decide what the first button does.
     */
    TanaProcessDialog tanaDialog = new TanaProcessDialog();

    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;

    /**
     * First spinner entry, added only when the saved payment method id is 0.
     */
    static final String comboBoxString = "Select payment method";

    /**
     * Starts with an empty list that loadPaymentMethodSpinner appends to.
     */
    public Settings() {
        paymentMethodItems = new ArrayList<PaymentMethodItem>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is cast to TanaGlobal, so the app must run with that class as its
        // Application. initGlobalVars runs before any request helper is used.
        tanaGlobal = (TanaGlobal)getApplicationContext();
        tanaGlobal.initGlobalVars();

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);

        rMain = findViewById(R.id.rMain);

        sOneClickOrder = findViewById(R.id.sOneClickOrder);
        tLearnOneClickOrder = findViewById(R.id.tLearnOneClickOrder);

        sNotifyBtlPromotion = findViewById(R.id.sNotifyBtlPromotion);
        sNotifySmartPromotion = findViewById(R.id.sNotifySmartPromotion);
        sNotifyTopUpReceipt = findViewById(R.id.sNotifyTopUpReceipt);

        sEmailTopUpReceipt = findViewById(R.id.sEmailTopUpReceipt);
        eEmailTopUpReceipt = findViewById(R.id.eEmailTopUpReceipt);

        sContactDetail = findViewById(R.id.sContactDetail);
        eContactDetail = findViewById(R.id.eContactDetail);

        tPaymentMethod = findViewById(R.id.tPaymentMethod);
        sPaymentMethod = findViewById(R.id.sPaymentMethod);

        bSave = findViewById(R.id.bSave);

        // Touching the background hides the soft keyboard. Returning false lets the touch continue
        // to its normal handling.
        rMain.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                tanaGlobal.hideKeyboard(v, getApplicationContext());
                return false;
            }
        });

        // The fetch starts only after every view is bound, because loadSettingsResult writes to
        // all of them.
        loadSettings();
    }

    /**
     * Shows the progress bar and hides any earlier error and Retry before the request starts. A
     * status of 1 counts as success; any other status keeps the request's errormessage. The result
     * goes through runOnUiThread because views may only change on the UI thread.
     */
    private void loadSettings() {
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";
                // A load sends no parameters, hence null for the builder.
                httpRequest = tanaGlobal.sendHTTPRequest("load-setting", null, "load your settings");
                if (httpRequest.status == 1) {
                    httpResult = true;
                }
                else {
                    httpResultDescr = httpRequest.errormessage;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        loadSettingsResult();
                    }
                });
            }

        });
        thread.start();
    }

    /**
     * On success it makes the controls visible and sets them from the JSON response. On failure it
     * hides the progress bar and shows the stored error text in the error colour next to Retry.
     */
    private void loadSettingsResult() {
        if (httpResult) {
            sOneClickOrder.setVisibility(View.VISIBLE);
            tLearnOneClickOrder.setVisibility(View.VISIBLE);
            sNotifyBtlPromotion.setVisibility(View.VISIBLE);
            sNotifySmartPromotion.setVisibility(View.VISIBLE);
            sNotifyTopUpReceipt.setVisibility(View.VISIBLE);
            sEmailTopUpReceipt.setVisibility(View.VISIBLE);
            sContactDetail.setVisibility(View.VISIBLE);
            tPaymentMethod.setVisibility(View.VISIBLE);
            sPaymentMethod.setVisibility(View.VISIBLE);
            bSave.setVisibility(View.VISIBLE);


            // Only the exact string "Y" turns a flag on. For example, "Y" checks the switch, while
            // "N" or "" leaves it unchecked.
            if (httpRequest.parseJsonString("oneclickorder").equals("Y")) {
                sOneClickOrder.setChecked(true);
            }
            else {
                sOneClickOrder.setChecked(false);
            }

            if (httpRequest.parseJsonString("notifybtlpromotion").equals("Y")) {
                sNotifyBtlPromotion.setChecked(true);
            }
            else {
                sNotifyBtlPromotion.setChecked(false);
            }

            if (httpRequest.parseJsonString("notifysmartpromotion").equals("Y")) {
                sNotifySmartPromotion.setChecked(true);
            }
            else {
                sNotifySmartPromotion.setChecked(false);
            }

            if (httpRequest.parseJsonString("notifytopupreceipt").equals("Y")) {
                sNotifyTopUpReceipt.setChecked(true);
            }
            else {
                sNotifyTopUpReceipt.setChecked(false);
            }


            if (!httpRequest.parseJsonString("emailtopupreceipt").isEmpty()) {
                sEmailTopUpReceipt.setChecked(true);
                eEmailTopUpReceipt.setVisibility(View.VISIBLE);
                eEmailTopUpReceipt.setText(httpRequest.parseJsonString("emailtopupreceipt"));
            }
            else {
                sEmailTopUpReceipt.setChecked(false);
                eEmailTopUpReceipt.setVisibility(View.GONE);
            }

            if (!httpRequest.parseJsonString("contactdetail").isEmpty()) {
                sContactDetail.setChecked(true);
                eContactDetail.setVisibility(View.VISIBLE);
                eContactDetail.setText(httpRequest.parseJsonString("contactdetail"));
            }
            else {
                sContactDetail.setChecked(false);
                eContactDetail.setVisibility(View.GONE);
            }

            // The switches are set before the spinner is built.
            loadPaymentMethodSpinner();

            tPaymentMethod.setVisibility(View.VISIBLE);
            sPaymentMethod.setVisibility(View.VISIBLE);


            pLoading.setVisibility(View.GONE);

            tMessage.setVisibility(View.GONE);
            bRetry.setVisibility(View.GONE);
        }
        else {
            pLoading.setVisibility(View.GONE);

            tMessage.setText(httpResultDescr);
            // The colorError string resource is parsed at runtime, so it must be in a form
            // Color.parseColor accepts, such as "#RRGGBB".
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);

            bRetry.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reads the saved id "paymentmethod" and the option list "paymentmethodarray", a JSON array
     * held as a string of objects with methodid and description. It then builds the spinner's
     * string list and selects the saved method by its description.
     */
    private void loadPaymentMethodSpinner() {
        int intPaymentMethodId = httpRequest.parseJsonInt("paymentmethod");

        // load payment methods
        if (httpRequest.validJsonValue("paymentmethodarray")) {
            JSONArray arrJson = null;
            try {
                // The array is stored as a string value and parsed again here. On a JSONException,
                // items added before the error are kept and the spinner is still built from them.
                arrJson = new JSONArray(httpRequest.jsonData.getString("paymentmethodarray"));

                for(int i=0; i < arrJson.length(); i++) {
                    JSONObject objJson = arrJson.getJSONObject(i);

                    // With optInt and optString, a missing methodid becomes 0 and a missing
                    // description becomes an empty string.
                    PaymentMethodItem paymentMethodItem = new PaymentMethodItem(objJson.optInt("methodid"),
                            objJson.optString("description"));

                    paymentMethodItems.add(paymentMethodItem);
                }
            }
            catch (JSONException e) {

            }
        }

        List<String> list = new ArrayList<String>();

        // Example: with id 0 and methods A and B, the list is ["Select payment method", "A", "B"]
        // and the placeholder at position 0 is shown. With id 2, the list is just ["A", "B"].
        if (intPaymentMethodId == 0) {
            list.add(comboBoxString);
        }

        for(PaymentMethodItem tempItem: paymentMethodItems) {
            list.add(tempItem.description);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        sPaymentMethod.setAdapter(dataAdapter);

        // select the saved payment method
        if (intPaymentMethodId > 0) {
            // The saved id is turned into its description, and getPosition then finds that text in
            // the adapter. When two items share a description, the first position wins.
            String strPaymentMethodName = tanaGlobal.loadPaymentMethodName(paymentMethodItems, intPaymentMethodId);
            int spinnerPosition = dataAdapter.getPosition(strPaymentMethodName);
            sPaymentMethod.setSelection(spinnerPosition);
        }
    }

    /**
     * Re-runs the full load, the same path taken on creation.
     */
    public void onRetryPressed(View view) {
        loadSettings();
    }

    /**
     * Nothing is sent unless validation passes. Passing true makes saveSetting open a new process
     * dialog.
     */
    public void onSavePressed(View view) {
        if (validateBasicInput()) {
            tanaGlobal.hideKeyboard(view, getApplicationContext());
            saveSetting(true);
        }
    }

    /**
     * For each enabled switch whose field is empty, a sentence is added to the message, and both
     * can appear together. For example, email on with an empty field and contact off produces only
     * the email sentence and returns false. A non-empty message is shown with "Ok".
     */
    private boolean validateBasicInput() {
        sEmailTopUpReceipt = findViewById(R.id.sEmailTopUpReceipt);
        eEmailTopUpReceipt = findViewById(R.id.eEmailTopUpReceipt);

        sContactDetail = findViewById(R.id.sContactDetail);
        eContactDetail = findViewById(R.id.eContactDetail);

        String strMessage = "";

        if (sEmailTopUpReceipt.isChecked()) {
            if (eEmailTopUpReceipt.getText().toString().isEmpty()) {
                strMessage += "You did not enter an email address to be used for top up receipts. ";
            }
        }

        if (sContactDetail.isChecked()) {
            if (eContactDetail.getText().toString().isEmpty()) {
                strMessage += "You did not enter contact information to be used in the event there is an issue with a top up. ";
            }
        }

        if (strMessage.length() > 0) {
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(1, strMessage, 3, "Ok", "");
            return false;
        }

        return true;
    }

    /**
     * Passing false reuses the dialog that is already open, as when Retry is pressed in mode 3, so
     * it is not initialised twice. The worker thread builds the query parameters from the current
     * control states and sends them.
     */
    private void saveSetting(Boolean showProcessDialog) {
        if (showProcessDialog) {
            tanaDialog.initFirst(this, getLayoutInflater(), false);
        }
        tanaDialog.initSecond("Saving...");

        Thread thread = new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                Uri.Builder builder = new Uri.Builder();

                // Flags are sent as "Y" or an empty string, which matches the "Y" test used when
                // loading.
                if (sOneClickOrder.isChecked()) {
                    builder.appendQueryParameter("oneclickorder", "Y");
                }
                else {
                    builder.appendQueryParameter("oneclickorder", "");
                }

                if (sNotifyBtlPromotion.isChecked()) {
                    builder.appendQueryParameter("notifybtlpromotion", "Y");
                }
                else {
                    builder.appendQueryParameter("notifybtlpromotion", "");
                }

                if (sNotifySmartPromotion.isChecked()) {
                    builder.appendQueryParameter("notifysmartpromotion", "Y");
                }
                else {
                    builder.appendQueryParameter("notifysmartpromotion", "");
                }

                if (sNotifyTopUpReceipt.isChecked()) {
                    builder.appendQueryParameter("notifytopupreceipt", "Y");
                }
                else {
                    builder.appendQueryParameter("notifytopupreceipt", "");
                }

                // Address and contact text are sent only while their switch is on. Otherwise an
                // empty value goes out, which loading reads back as switched off.
                if (sEmailTopUpReceipt.isChecked()) {
                    builder.appendQueryParameter("emailtopupreceipt", eEmailTopUpReceipt.getText().toString());
                }
                else {
                    builder.appendQueryParameter("emailtopupreceipt", "");
                }

                if (sContactDetail.isChecked()) {
                    builder.appendQueryParameter("contactdetail", eContactDetail.getText().toString());
                }
                else {
                    builder.appendQueryParameter("contactdetail", "");
                }

                // The spinner's visible text is mapped back to an id through paymentMethodItems,
                // so descriptions need to be unique. With nothing selected, as when the saved
                // method is not in the list, no name matches and 99 is sent, as for the placeholder.
                Object selectedPaymentMethod = sPaymentMethod.getSelectedItem();
                String spnPaymentMethod = selectedPaymentMethod == null ? null : selectedPaymentMethod.toString();
                int intPaymentMethodId = tanaGlobal.loadPaymentMethodId(paymentMethodItems, spnPaymentMethod);
                builder.appendQueryParameter("paymentmethod", String.valueOf(intPaymentMethodId));


                // The outcome reaches loadSaveResult on the UI thread.
                httpRequest = tanaGlobal.sendHTTPRequest("update-setting", builder, "save your settings");
                if (httpRequest.status == 1) {
                    httpResult = true;
                }
                else {
                    httpResultDescr = httpRequest.errormessage;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        loadSaveResult();
                    }
                });
            }

        });
        thread.start();
    }

    /**
     * In mode 2 (saved), the first button finishes the activity. In mode 3 (request failed), the
     * first button retries and keeps the dialog open so it can show "Saving..." again. Any other
     * button, such as "Cancel" in mode 3, only dismisses the dialog.
     */
    public void onDialogButtonPressed(View view) {
        Boolean blnDismiss = true;

        if (tanaDialog.mode == 2) {
            if (view.getId() == R.id.bDialogButton1) {
                finish();
            }
        }
        else if (tanaDialog.mode == 3) {
            if (view.getId() == R.id.bDialogButton1) {
                saveSetting(false);
                blnDismiss = false;
            }
        }

        if (blnDismiss) {
            tanaDialog.dismiss();
        }
    }

    /**
     * When the server's JSON carries an "errormessage", it is shown with "Ok" only and no retry.
     * Otherwise the request's own error is offered with Retry and Cancel.
     */
    private void loadSaveResult() {
        if (httpResult) {
            tanaDialog.setControls(2,
                    "SUCCESS. Your settings have been saved.", 2, "Ok", "");
        }
        else {
            if (!httpRequest.parseJsonString("errormessage").isEmpty()) {
                tanaDialog.setControls(1,
                        httpRequest.parseJsonString("errormessage"), 3, "Ok", "");
            }
            else {
                tanaDialog.setControls(3,
                        httpResultDescr, 3, "Retry", "Cancel");
            }
        }
    }

    /**
     * The help text opens in the shared dialog with a single "Ok" button.
     */
    public void onLearnOneClickOrderPressed(View view) {
        tanaDialog.initFirst(this, getLayoutInflater(), true);
        tanaDialog.setControls(1,
                "1 click pay allows you to complete a top up with 1 click. You do not need to go through the normal steps of confirming you want to proceed with the top up, and then informing us you have completed the transfer.",
                1, "Ok", "");
    }

    /**
     * Hiding the field keeps its text, but saving sends an empty address while the switch is off.
     */
    public void onEmailTopUpReceiptPressed(View view) {
        Switch temp = (Switch)view;

        if (temp.isChecked()) {
            eEmailTopUpReceipt.setVisibility(View.VISIBLE);
        }
        else {
            eEmailTopUpReceipt.setVisibility(View.GONE);
        }
    }

    /**
     * Same show/hide rule as the email field, applied to the contact field.
     */
    public void onContactDetailPressed(View view) {
        Switch temp = (Switch) view;

        if (temp.isChecked()) {
            eContactDetail.setVisibility(View.VISIBLE);
        }
        else {
            eContactDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true makes the inflated menu appear in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar confirm action runs the same validation and save as the Save button, once
        // the settings have loaded and Save is shown.
        if (id == R.id.action_confirm && bSave.getVisibility() == View.VISIBLE) {
            onSavePressed(bSave);
        }

        return super.onOptionsItemSelected(item);
    }
}
