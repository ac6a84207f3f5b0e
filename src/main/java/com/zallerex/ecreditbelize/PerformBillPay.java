/*
 * Shows a bill-payment form. On creation it fetches the payable companies on a worker thread,
 * fills a spinner with a placeholder followed by the company names, and shows or hides two detail
 * inputs, the amount and the favorite controls from the chosen company's fields. onPayPalPressed
 * checks the inputs, sends the form to the validate-submit-bill-pay request, and opens Validation
 * with the reply packed into a ValidationItem. A favorite can arrive through the launching intent
 * or come back from ChooseFromFavorite, and it pre-fills the company, the details and the
 * description. Each of the three HTTP calls runs on its own thread, writes its outcome into the
 * shared httpResult fields, and then hands off to a result method on the UI thread that updates
 * the screen or the shared progress dialog.
 */
package com.zallerex.ecreditbelize;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformBillPay extends AppCompatActivity {

    //Global constants
    static final String comboBoxString = "Select company";

    //Global vars
    TanaGlobal tanaGlobal;

    /**
     * Progress and message dialog shared by the favorites check, the input validation errors and
     * the bill submission; its mode tells onDialogButtonPressed which request a Retry repeats.
     */
    TanaProcessDialog tanaDialog = new TanaProcessDialog();
    /**
     * Text-entry dialog used only to collect the favorite description.
     */
    TanaInputDialog tanaInputDialog = new TanaInputDialog();

    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;
    RelativeLayout rMain;
    Spinner sCompany;
    EditText eInput1;
    TextView tInputSubText1;
    EditText eInput2;
    TextView tInputSubText2;
    EditText eAmount;
    TextView tAmount;
    CheckBox cSetFavorite;
    TextView tMoreOptions;

    ArrayAdapter<String> adapter;

    /**
     * Favorite used to pre-fill the form, taken from the launching intent's "favoriteitem" extra
     * or returned by ChooseFromFavorite; null means the form starts blank.
     */
    FavoriteItem favoriteItem;

    /**
     * Outcome of the latest background request, written by its worker thread and read by the
     * matching result method on the UI thread; each worker resets both fields before it makes its
     * call.
     */
    Boolean httpResult;
    String httpResultDescr;
    /**
     * Response of the latest favorites check or bill submission, kept so the result methods can
     * parse its JSON, including on failure.
     */
    TanaHTTPRequest httpRequest;

    /**
     * Description typed for a new favorite or loaded from favoriteItem; an empty value blocks
     * submission while cSetFavorite is ticked.
     */
    String favoriteDescription = "";
    /**
     * Companies from the last load, in server order; spinner position n (n ≥ 1) shows
     * listItems[n-1], because position 0 holds the placeholder.
     */
    ArrayList<ListItem> listItems = new ArrayList<ListItem>();

    /**
     * One payable company: the id sent with the payment, the name shown in the spinner, and for
     * each detail input a hint, a subtext and a validation message. An empty hint hides that
     * input, and an empty validation message makes it optional.
     */
    private class ListItem {
        public ListItem(Integer companyId, String companyName, String inputPlaceholder1, String inputSubtext1, String validateText1, String inputPlaceholder2, String inputSubtext2, String validateText2) {
            this.companyId = companyId;
            this.companyName = companyName;
            this.inputPlaceholder1 = inputPlaceholder1;
            this.inputSubtext1 = inputSubtext1;
            this.validateText1 = validateText1;
            this.inputPlaceholder2 = inputPlaceholder2;
            this.inputSubtext2 = inputSubtext2;
            this.validateText2 = validateText2;
        }
        public Integer companyId;
        public String companyName;
        public String inputPlaceholder1;
        public String inputSubtext1;
        public String validateText1;
        public String inputPlaceholder2;
        public String inputSubtext2;
        public String validateText2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tanaGlobal = (TanaGlobal)getApplicationContext();
        tanaGlobal.initGlobalVars();

        setContentView(R.layout.activity_perform_bill_pay);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);
        sCompany = findViewById(R.id.sCompany);
        eInput1 = findViewById(R.id.eInput1);
        tInputSubText1 = findViewById(R.id.tInputSubText1);
        eInput2 = findViewById(R.id.eInput2);
        tInputSubText2 = findViewById(R.id.tInputSubText2);
        eAmount = findViewById(R.id.eAmount);
        tAmount = findViewById(R.id.tAmount);
        cSetFavorite = findViewById(R.id.cSetFavorite);
        tMoreOptions = findViewById(R.id.tMoreOptions);

        rMain = findViewById(R.id.rMain);
        // Touching the background hides the keyboard; returning false leaves the touch unconsumed,
        // so normal handling continues.
        rMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tanaGlobal.hideKeyboard(v, getApplicationContext());
                return false;
            }
        });

        // The extra is null when the screen opens without a favorite, and loadScreen then sets up
        // the default layout.
        Intent intent = getIntent();
        //Load favorite item
        favoriteItem = (FavoriteItem)intent.getSerializableExtra("favoriteitem");

        // Must run after every view is looked up, because the load toggles these views and its
        // result callback fills the spinner.
        loadCompanies();
    }

    /**
     * Hides the form and message, shows the progress bar, and fetches companies on a worker
     * thread. It is also the Retry handler's entry point, so it resets the screen on each call.
     */
    private void loadCompanies () {
        //Transform screen into loading state
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);

        pLoading.setVisibility(View.VISIBLE);

        rMain.setVisibility(View.INVISIBLE);

        //Spawn a thread to do the HTTP request
        new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                //*** DO NOT UPDATE UI ELEMENTS HERE ***
                //Run HTTP request
                TanaHTTPRequest request = tanaGlobal.sendHTTPRequest("load-companies", null,"load this screen");

                // Any status other than 1 counts as a failure, and its errormessage is later shown
                // with Retry.
                if (request.status != 1) {
                    //If HTTP request failed:
                    httpResultDescr = request.errormessage;
                } else {
                    //HTTP request succeeded:
                    httpResult = true;
                    // The list is replaced before parsing, so a retry never keeps entries from an
                    // earlier load. If parsing throws partway, the load fails and
                    // loadCompaniesResult shows this text with Retry.
                    listItems = new ArrayList<ListItem>();

                    //Load list of items
                    if (request.validJsonValue("companiesarray")) {
                        try {
                            // companiesarray is read as a string and parsed again into an array.
                            // If the key is absent, httpResult stays true with an empty list, so
                            // the spinner shows only the placeholder.
                            JSONArray jsonArray = new JSONArray(request.jsonData.getString("companiesarray"));
                            for (int i=0; i<jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                // optInt and optString give 0 and an empty string for missing
                                // keys, so an absent hint or validation text hides that input or
                                // skips its check instead of failing the load.
                                ListItem listItem = new ListItem(jsonObject.optInt("companyid"),
                                        jsonObject.optString("companyname"),
                                        jsonObject.optString("inputplaceholder1"),
                                        jsonObject.optString("inputsubtext1"),
                                        jsonObject.optString("validatetext1"),
                                        jsonObject.optString("inputplaceholder2"),
                                        jsonObject.optString("inputsubtext2"),
                                        jsonObject.optString("validatetext2"));
                                listItems.add(listItem);
                            }
                        } catch (JSONException e) {
                            // A malformed entry fails the whole load; listItems keeps any entries
                            // parsed before it, but the screen shows this error with Retry.
                            httpResult = false;
                            httpResultDescr = "Our server encountered an error when trying to load this screen. Error code 1. Please try again.";
                        }
                    }
                }

                //Update the UI on the main thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Views may only be touched on the UI thread, so the result is applied
                        // from here.
                        loadCompaniesResult();
                    }
                });
            }
        }).start();
    }

    /**
     * Applies the company-load outcome. On success the spinner is filled before the form is made
     * visible; on failure rMain stays hidden from loadCompanies, and only the message and Retry
     * show.
     */
    private void loadCompaniesResult () {
        if (httpResult) {
            loadScreen();

            rMain.setVisibility(View.VISIBLE);

            pLoading.setVisibility(View.GONE);
            tMessage.setVisibility(View.GONE);
            bRetry.setVisibility(View.GONE);
        } else {
            //Transform screen into error state
            pLoading.setVisibility(View.GONE);

            tMessage.setText(httpResultDescr);
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);

            bRetry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilt on every successful load, so a retry replaces the adapter. Example: companies A and
     * B give the spinner entries placeholder, A and B at positions 0, 1 and 2.
     */
    private void loadScreen() {
        //Load array for spinner with entries
        List<String> companyNames = new ArrayList<String>();
        companyNames.add(comboBoxString);
        for (ListItem listItem : listItems) {
            companyNames.add(listItem.companyName);
        }

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, companyNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sCompany.setAdapter(adapter);
        // Any selection change, including back to the placeholder, re-runs toggleInputControls, so
        // the visible fields follow the chosen company.
        sCompany.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                toggleInputControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (favoriteItem == null) {
            //If no favorite selected, set to default settings
            toggleInputControls();
        } else {
            //Load favorite item details
            loadFavoriteItem();
        }
    }

    /**
     * Runs from loadScreen and again from onActivityResult, so the adapter must already be built.
     * getPosition returns -1 when the favorite's company is not in the loaded list.
     */
    private void loadFavoriteItem() {
        //Load the company from the favorite
        int position = adapter.getPosition(favoriteItem.companyDescription);
        // toggleInputControls is called directly after this because the spinner's listener need
        // not fire before the visibility checks below, and those checks decide which details get
        // filled.
        sCompany.setSelection(position);

        //Show/hide controls based on company
        toggleInputControls();

        //Load first input if applicable
        if (eInput1.getVisibility() == View.VISIBLE) { eInput1.setText(favoriteItem.detail1); }

        //Load second input if applicable
        if (eInput2.getVisibility() == View.VISIBLE) { eInput2.setText(favoriteItem.detail2); }

        //Load description
        if (!favoriteItem.description.isEmpty()) {
            cSetFavorite.setChecked(true);

            // The description must be set before loadFavoriteText builds the text; a favorite with
            // an empty description leaves the checkbox and the text as they were.
            favoriteDescription = favoriteItem.description;
            loadFavoriteText();

            onCFavoritePressed(cSetFavorite); //To force the managing of controls
        }
    }

    /**
     * Hides every form control, then shows the ones the first company matching the selection asks
     * for. With the placeholder selected no company matches, so only the spinner remains. Each
     * input and subtext shows only when its string is non-empty; the amount, the favorite checkbox
     * and the options text show whenever a company matches.
     */
    private void toggleInputControls() {
        //Hide all controls first
        eInput1.setVisibility(View.GONE);
        tInputSubText1.setVisibility(View.GONE);
        eInput2.setVisibility(View.GONE);
        tInputSubText2.setVisibility(View.GONE);
        eAmount.setVisibility(View.GONE);
        tAmount.setVisibility(View.GONE);
        cSetFavorite.setVisibility(View.GONE);
        tMoreOptions.setVisibility(View.GONE);

        for (ListItem listItem : listItems) {
            if (sCompany.getSelectedItem().toString() == listItem.companyName) {
                if (!listItem.inputPlaceholder1.isEmpty()) {
                    eInput1.setVisibility(View.VISIBLE);
                    eInput1.setHint(listItem.inputPlaceholder1);
                } else {
                    eInput1.setVisibility(View.GONE);
                }

                if (!listItem.inputSubtext1.isEmpty()) {
                    tInputSubText1.setVisibility(View.VISIBLE);
                    tInputSubText1.setText(listItem.inputSubtext1);
                } else {
                    tInputSubText1.setVisibility(View.GONE);
                }

                if (!listItem.inputPlaceholder2.isEmpty()) {
                    eInput2.setVisibility(View.VISIBLE);
                    eInput2.setHint(listItem.inputPlaceholder2);
                } else {
                    eInput2.setVisibility(View.GONE);
                }

                if (!listItem.inputSubtext2.isEmpty()) {
                    tInputSubText2.setVisibility(View.VISIBLE);
                    tInputSubText2.setText(listItem.inputSubtext2);
                } else {
                    tInputSubText2.setVisibility(View.GONE);
                }

                tAmount.setVisibility(View.VISIBLE);
                eAmount.setVisibility(View.VISIBLE);
                cSetFavorite.setVisibility(View.VISIBLE);
                tMoreOptions.setVisibility(View.VISIBLE);

                break; //Only the first matching company is used
            }
        }
    }

    /**
     * Shows tFavorite while the box is ticked; INVISIBLE rather than GONE keeps its space in the
     * layout. Returns early on a null view or when tFavorite is not found.
     */
    public void onCFavoritePressed(View view) {
        if (view == null) return;

        TextView tFavorite = findViewById(R.id.tFavorite);
        CheckBox checkBox = (CheckBox)view;

        if (tFavorite == null) return;

        if (checkBox.isChecked()) {
            tFavorite.setVisibility(View.VISIBLE);
        } else {
            tFavorite.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs favoriteDescription set first; it is called after a favorite loads and after the input
     * dialog accepts a description.
     */
    private void loadFavoriteText() {
        TextView tFavorite = findViewById(R.id.tFavorite);
        tFavorite.setText("with a description of " + favoriteDescription);
    }

    /**
     * Opens the input dialog; its buttons come back through onInputDialogButtonPressed.
     */
    public void onTFavoritePressed (View view) {
        tanaInputDialog.init(this, getLayoutInflater(), "Enter a description for the favorite:");
    }

    /**
     * Button 1 accepts the entry. An empty entry keeps the dialog open with validateInput's
     * message, and a valid entry replaces favoriteDescription and the text. Any other button just
     * closes the dialog.
     */
    public void onInputDialogButtonPressed (View view) {
        Boolean dismiss = true;

        if (view.getId() == R.id.bDialogButton1) {
            //Validate the user input
            if (tanaInputDialog.validateInput("No description was entered")) {
                //Load favorite description text
                favoriteDescription = tanaInputDialog.getInput();
                loadFavoriteText();
            } else {
                dismiss = false;
            }
        }

        if (dismiss) {
            //Now all else has been done, dismiss the dialog
            tanaInputDialog.dismiss();
        }
    }

    /**
     * Retry in an error dialog repeats the request that failed: mode 3 repeats the bill submission
     * and mode 2 the favorites check, matching the first arguments the two error branches pass to
     * setControls. The dialog stays open, because the repeat reuses it with showInitialMessage
     * false. Every other button or mode closes it.
     */
    public void onDialogButtonPressed(View view) {
        Boolean dismiss = true;

        //See what dialog is shown and act accordingly
        if (tanaDialog.mode == 3) {
            if (view.getId() == R.id.bDialogButton1) {
                //Continue submitting
                validateBillPay(false);
                dismiss = false;
            }
        }
        else
        if (tanaDialog.mode == 2) {
            if (view.getId() == R.id.bDialogButton1) {
                //Process favorites internally
                checkFavorite(false);
                dismiss = false;
            }
        }

        if (dismiss) {
            //Now all else has been done, dismiss the dialog
            tanaDialog.dismiss();
        }
    }

    /**
     * The keyboard is hidden first. Submission starts only after validateBasicInput passes, and
     * that method shows its own dialog on failure.
     */
    public void onPayPalPressed(View view) {
        tanaGlobal.hideKeyboard(view, getApplicationContext());

        //Validate the input
        if (!validateBasicInput()) return;

        //Perform the API calls
        validateBillPay(true);
    }

    public void onFavoritePressed(View view) {
        checkFavorite(true);
    }

    /**
     * showInitialMessage is true for a new request and false for a Retry from the dialog already
     * open, which initSecond switches to a loading message. The request sends type 2, the same
     * type later passed to ChooseFromFavorite.
     */
    private void checkFavorite(boolean showInitialMessage) {
        if (showInitialMessage) tanaDialog.initFirst(this, getLayoutInflater(), false);
        tanaDialog.initSecond("Loading...");

        //Spawn a thread to do the HTTP request
        new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                //*** DO NOT UPDATE UI ELEMENTS HERE ***
                //Run HTTP request
                httpRequest = tanaGlobal.sendHTTPRequest("load-favorites-check", new Uri.Builder()
                        .appendQueryParameter("type", String.valueOf(2)),
                        "load your favorites");
                if (httpRequest.status != 1) {
                    //If HTTP request failed:
                    httpResultDescr = httpRequest.errormessage;
                } else {
                    //HTTP request succeeded:
                    httpResult = true;
                }

                //Update the UI on the main thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadCheckFavoriteResult();
                    }
                });
            }
        }).start();
    }

    /**
     * A hasfavorite value of "Y", in any case, closes the dialog and opens ChooseFromFavorite with
     * request code 1, handled in onActivityResult. Any other value reports that there are no
     * favorites, and a failed request offers Retry in mode 2.
     */
    private void loadCheckFavoriteResult() {
        if (httpResult) {
            if (httpRequest.parseJsonString("hasfavorite").equalsIgnoreCase("Y")) {
                tanaDialog.dismiss();

                //Load list of favorites
                Intent intent = new Intent(this, ChooseFromFavorite.class);

                //Set type
                intent.putExtra("type", 2);
                startActivityForResult(intent, 1);
            } else {
                tanaDialog.setControls(1, "You do not have any favorites.", 1, "Ok", "");
            }
        } else {
            //Show error
            tanaDialog.setControls(2, httpResultDescr, 3, "Retry", "Cancel");
        }
    }

    /**
     * Gathers every problem into one message shown in a single dialog, and returns true only when
     * none are found. Example: a company with validateText1 "X" and an empty validateText2, with
     * its input and the amount left blank, gives "X You did not enter an amount. ". With the
     * placeholder selected, only the company message is produced.
     */
    private boolean validateBasicInput() {
        String errorMessage = "";

        //Validate company selection
        if (sCompany.getSelectedItem().toString() != comboBoxString) {      //Company was selected
            //Validate the various input elements if visible
            for (ListItem listItem : listItems) {
                if (sCompany.getSelectedItem().toString() == listItem.companyName) {
                    if (!listItem.validateText1.isEmpty()) {
                        //Check that user entered something
                        if (eInput1.getText().toString().trim().length() == 0) errorMessage += listItem.validateText1 + " ";
                    }

                    if (!listItem.validateText2.isEmpty()) {
                        //Check that user entered something
                        if (eInput2.getText().toString().trim().length() == 0) errorMessage += listItem.validateText2 + " ";
                    }
                    break;
                }
            }

            //Validate the amount
            if (eAmount.getText().toString().trim().length() == 0) errorMessage += "You did not enter an amount. ";

            //Validate favorite
            if (cSetFavorite.isChecked() && favoriteDescription.isEmpty())  //Favorite check is ticked but a description wasn't entered
                errorMessage += "You did not enter a description for this bill. You must do this since you are marking it as a favorite. ";
        } else {      //Company was not selected
            errorMessage += "You did not select a company."; //Since user hasn't selected a company, don't bother validating amounts
        }

        if (errorMessage.length() > 0) {
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(1, errorMessage, 3, "Ok", "");

            return false;
        }

        return true;
    }

    /**
     * Builds the query from the chosen company id, the amount as typed, each visible detail input
     * and the favorite flag, then sends it. Retries from the dialog come here directly, without
     * validateBasicInput.
     */
    private void validateBillPay(Boolean showInitialMessage) {
        if (showInitialMessage) tanaDialog.initFirst(this, getLayoutInflater(), false);
        tanaDialog.initSecond("Processing...");

        //Spawn a thread to do the HTTP request
        new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                //*** DO NOT UPDATE UI ELEMENTS HERE ***
                //Run HTTP request

                //Build URI
                Uri.Builder uri = new Uri.Builder()
                        .appendQueryParameter("company", String.valueOf(companySelectedCode()))
                        .appendQueryParameter("bzdamount", eAmount.getText().toString())
                        ;

                // Hidden detail inputs are left out, even if they still hold text from a
                // previously chosen company.
                if (eInput1.getVisibility()==View.VISIBLE) uri.appendQueryParameter("detail1", eInput1.getText().toString());
                if (eInput2.getVisibility()==View.VISIBLE) uri.appendQueryParameter("detail2", eInput2.getText().toString());

                //Favorites
                if (cSetFavorite.isChecked()) {
                    // setfavorite is 1, sent with the description, when the box is ticked, and 9
                    // otherwise.
                    uri.appendQueryParameter("setfavorite", "1");
                    uri.appendQueryParameter("favoritedescription", favoriteDescription);
                } else {
                    uri.appendQueryParameter("setfavorite", "9");
                }

                //Call the API
                httpRequest = tanaGlobal.sendHTTPRequest("validate-submit-bill-pay", uri, "process this bill payment");

                if (httpRequest.status != 1) {
                    //If HTTP request failed:
                    httpResultDescr = httpRequest.errormessage;
                } else {
                    //HTTP request succeeded:
                    httpResult = true;
                }

                //Update the UI on the main thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadValidateResult();
                    }
                });
            }
        }).start();
    }

    /**
     * On success the dialog closes and Validation opens with a type-2 ValidationItem built from
     * the reply's fields. On failure a server-supplied errormessage is shown with only Ok; without
     * one, the request's error text is offered with Retry in mode 3.
     */
    private void loadValidateResult() {
        if (httpResult) {
            tanaDialog.dismiss();

            //Open validation page
            ValidationItem validationItem = new ValidationItem(2, httpRequest.parseJsonString("validatemessage"),
                    httpRequest.parseJsonInt("validationid"),
                    httpRequest.parseJsonDouble("paypalamount"),
                    httpRequest.parseJsonString("paypaldescription"),
                    httpRequest.parseJsonString("explanation"),
                    httpRequest.parseJsonString("firstlinedescription"),
                    httpRequest.parseJsonString("firstlineamount"),
                    httpRequest.parseJsonString("secondlinedescription"),
                    httpRequest.parseJsonString("secondlineamount"),
                    httpRequest.parseJsonString("thirdlinedescription"),
                    httpRequest.parseJsonString("thirdlineamount"),
                    httpRequest.parseJsonString("fourthlinedescription"),
                    httpRequest.parseJsonString("fourthlineamount"),
                    httpRequest.parseJsonString("fifthlinedescription"),
                    httpRequest.parseJsonString("fifthlineamount"),
                    httpRequest.parseJsonString("summary"));
            Intent intent = new Intent(this, Validation.class);
            intent.putExtra("validationitem", validationItem);
            startActivity(intent);
        } else {
            if (!httpRequest.parseJsonString("errormessage").isEmpty()) {
                //Show the message returned by the server
                tanaDialog.setControls(1, httpRequest.parseJsonString("errormessage"), 3, "Ok", "");
            } else {
                //Show error
                tanaDialog.setControls(3, httpResultDescr, 3, "Retry", "Cancel");
            }
        }
    }

    /**
     * Returns the id of the first company matching the selected entry, or 0 for the placeholder or
     * when nothing matches.
     */
    private int companySelectedCode () {
        if (sCompany.getSelectedItem().toString() != comboBoxString) {      //Company was selected
            for (ListItem listItem : listItems) {
                if (sCompany.getSelectedItem().toString() == listItem.companyName) {
                    return listItem.companyId;
                }
            }
        }

        return 0;
    }

    /**
     * Reloads the whole company list after a failed load, starting again from the loading state.
     */
    public void onRetryPressed(View view) {
        loadCompanies();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the code loadCheckFavoriteResult uses for ChooseFromFavorite; a
        // cancelled choice leaves the form untouched.
        if (requestCode == 1) { //Load favorite
            if (resultCode == RESULT_OK) {
                // The returned favorite replaces any earlier one and is applied over the current
                // form.
                favoriteItem = (FavoriteItem)data.getSerializableExtra("favoriteitem");

                //Run the load routine
                loadFavoriteItem();
            }
        }
    }
}
