/*
 * Shows a screen for ordering phone top-ups, either as one typed entry or as a cart of several
 * entries. On creation it loads payment methods and order settings on a worker thread, then fills
 * a RecyclerView with the input form row, followed by a heading row and one row per cart entry
 * when the cart has items. Worker threads write httpResult, httpResultDescr and httpRequest, then
 * post a load...Result method to the UI thread to read them. One shared TanaProcessDialog carries
 * a mode number that tells onDialogButtonPressed which action a confirm or retry button continues.
 * Favorites picked in ChooseFromFavorite come back through onActivityResult and either fill the
 * form or extend the cart.
 */
package com.zallerex.ecreditbelize;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformTopUp extends AppCompatActivity {

    /**
     * Application object cast from getApplicationContext; it supplies the HTTP calls, formatting,
     * keyboard hiding and payment method lookups used throughout.
     */
    TanaGlobal tanaGlobal;
    ProgressBar pLoading;
    RecyclerView rView;
    TextView tMessage;
    Button bRetry;
    MyRecycleAdapter rAdapter;

    /**
     * Reused for progress, errors and confirmations; the mode passed as the first argument to
     * setControls decides what its primary button does in onDialogButtonPressed.
     */
    TanaProcessDialog tanaDialog = new TanaProcessDialog();
    EditText ePhoneNumber;
    EditText eAmount;
    CheckBox cSetFavorite;
    CheckBox cSetFutureDate;
    /**
     * Chosen future date as yyyyMMdd text, where empty means the top up is processed immediately;
     * loadMenu resets it to empty on every rebuild.
     */
    String topUpFutureDate = "";
    String topUpFavoriteDescription = "";
    Spinner sPaymentMethod;
    TanaInputDialog tanaInputDialog = new TanaInputDialog();

    /**
     * Server's default payment method id; 0 means none is preselected, which adds the
     * comboBoxString placeholder as the first spinner entry.
     */
    int defaultPaymentMethod;
    /**
     * When 1, the pay button reads "1 CLICK PAY" and onPayPressed asks for confirmation before
     * submitting.
     */
    int oneClickOrder;
    TanaHTTPRequest httpRequest;
    /**
     * Written on worker threads before runOnUiThread posts the matching result method, which reads
     * them on the UI thread.
     */
    Boolean httpResult;
    String httpResultDescr;
    /**
     * Decides whether validateTopUp submits cartItems or the typed entry, and whether a confirmed
     * favorite-without-description dialog adds to the cart or submits.
     */
    Boolean inCartMode;

    /**
     * In cart mode this points at cartItems itself, so the submitted list and the cart are the
     * same object.
     */
    ArrayList<ListItem> processItems = new ArrayList<>();
    ArrayList<ListItem> listItems = new ArrayList<>();
    ArrayList<ListItem> cartItems = new ArrayList<>();
    ArrayList<FavoriteItem> favoriteItems = new ArrayList<>();
    ArrayList<PaymentMethodItem> paymentMethodItems = new ArrayList<>();
    /**
     * Validation treats this text as the selected item meaning "no payment method chosen".
     */
    static final String comboBoxString = "Select payment method";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Later calls such as sendHTTPRequest and formatCurrency go through this object, so its
        // globals are initialised before any of them run.
        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.initGlobalVars();
        setContentView(R.layout.activity_perform_top_up);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);

        rView = findViewById(R.id.rView);
        rView.setHasFixedSize(false);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        rView.setItemAnimator(itemAnimator);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rView.setLayoutManager(llm);
        // Touching the list hides the keyboard; returning false lets the touch carry on to
        // scrolling and row clicks.
        rView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                tanaGlobal.hideKeyboard(view, getApplicationContext());
                return false;
            }
        });

        // Nothing but the progress bar is shown until this load finishes and
        // loadPaymentMethodResult builds the list.
        loadPaymentMethods();
    }

    /**
     * Shows only the progress bar, then fetches the default method, the one-click setting and the
     * method list off the UI thread.
     */
    private void loadPaymentMethods() {
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Reset first so a result left from an earlier attempt is never read by
                // loadPaymentMethodResult.
                httpResult = false;
                httpResultDescr = "";
                TanaHTTPRequest tanaHTTPRequest = tanaGlobal.sendHTTPRequest("load-perform-topup", null, "load this screen");

                // Status 1 is success; any other status keeps httpResult false and carries the
                // request's error message.
                if (tanaHTTPRequest.status == 1) {
                    httpResult = true;
                    defaultPaymentMethod = tanaHTTPRequest.parseJsonInt("paymentmethod");
                    oneClickOrder = tanaHTTPRequest.parseJsonInt("oneclickorder");

                    // Replaced before parsing, so a retry never keeps methods from a failed load
                    paymentMethodItems = new ArrayList<>();
                    // If the server sends no method array, the list stays empty and the load still
                    // counts as a success.
                    if (tanaHTTPRequest.validJsonValue("paymentmethodarray")) {
                        try {
                            JSONArray array = new JSONArray(tanaHTTPRequest.jsonData.getString("paymentmethodarray"));
                            for(int i = 0; i < array.length(); i++){
                                JSONObject object = array.getJSONObject(i);
                                PaymentMethodItem pmi = new PaymentMethodItem(object.optInt("methodid"), object.optString("description"));
                                paymentMethodItems.add(pmi);
                            }
                        } catch (JSONException e) {
                            // A parse failure turns the load into a failure; entries parsed before
                            // the bad one stay in paymentMethodItems until the next retry replaces
                            // the list.
                            httpResult = false;
                            httpResultDescr = "Our server encountered an error when trying to load the screen. Error code 1. Please try again.";
                        }
                    }
                } else {
                    httpResultDescr = tanaHTTPRequest.errormessage;
                }

                // Views may only be changed on the UI thread, so the outcome is applied there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadPaymentMethodResult();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * On success the list is built and shown; on failure the error text appears in the error
     * colour with Retry, which calls onRetryPressed and so loadPaymentMethods again.
     */
    private void loadPaymentMethodResult() {
        if (httpResult) {
            loadMenu();
            rView.setVisibility(View.VISIBLE);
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

    /**
     * Binds rowItems using four row layouts picked by ListItem.type: 1 is the input form, 2 the
     * cart heading, 3 a cart entry, and any other value a plain text row.
     */
    public class MyRecycleAdapter extends RecyclerView.Adapter<MyRecycleAdapter.MyViewHolder> {
        private List<ListItem> rowItems;

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public RecycleViewHolder holder = new RecycleViewHolder();

            /**
             * Detects which layout was inflated by looking for each row's root id and binds only
             * that row's views, so holder fields for other row kinds stay null.
             */
            public MyViewHolder(View view) {
                super(view);

                if (view.findViewById(R.id.rTopUpCartTopicRow) != null) {
                    holder.tText2 = view.findViewById(R.id.tText2);
                    holder.iImage = view.findViewById(R.id.iRemoveAll);
                    holder.iImage.setOnClickListener(this);
                }

                if (view.findViewById(R.id.rTopUpCartRow) != null) {
                    holder.tText1 = view.findViewById(R.id.tText1);
                    holder.tText2 = view.findViewById(R.id.tText2);
                    holder.iImage = view.findViewById(R.id.iRemove);
                    holder.iImage.setOnClickListener(this);
                }

                if (view.findViewById(R.id.rTopUpRow1) != null) {
                    holder.sSpinner = view.findViewById(R.id.sPaymentMethod);
                    holder.bPay = view.findViewById(R.id.bPay);
                }
            }

            @Override
            public void onClick(View v) {
                // The tag holds the adapter position stored in onBindViewHolder for cart rows.
                Integer position = null;

                if (v.getTag() != null) {                   // get position of the selected row.
                    position = Integer.valueOf(v.getTag().toString());
                }

                if (v.getId() == R.id.iRemove) {            // remove (one) cart item
                    // Cart rows start at adapter position 2, after the form row at 0 and the
                    // heading at 1, so tapping position 2 removes cartItems index 0 and position 4
                    // removes index 2.
                    cartItems.remove(position.intValue() - 2);
                    loadMenu();
                }

                if (v.getId() == R.id.iRemoveAll) {         // remove all cart items
                    // With the cart emptied, loadMenu rebuilds the list with the form row only,
                    // since the heading is added only for a non-empty cart.
                    cartItems = new ArrayList<>();
                    loadMenu();
                }
            }
        }

        public MyRecycleAdapter(List<ListItem> rowItems) {
            this.rowItems = rowItems;
        }

        @Override
        public int getItemViewType(int position) {
            // This reads the field listItems, not rowItems. The two are the same list only because
            // loadMenu builds the adapter from listItems.
            return listItems.get(position).type;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;

            // The view type comes from getItemViewType, which returns the row's ListItem.type.
            if (viewType == 1) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.perform_top_up_row1, parent, false);
            } else if (viewType == 2) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.perform_top_up_cart_topic_row, parent, false);
            } else if (viewType == 3) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.perform_top_up_cart_row, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.text_row, parent, false);
            }

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Reads rowItems here, which is the same list as listItems because loadMenu passes
            // listItems in.
            ListItem li = rowItems.get(position);

            if (li.type == 2) {
                // The heading shows the count and summed amount of everything in the cart.
                holder.holder.tText2.setText(loadCartTotals());

            } else if (li.type == 3) {
                // The first line shows the formatted phone number and amount; the second is built
                // from the favorite and date settings.
                holder.holder.tText1.setText(tanaGlobal.formatPhoneNumber(li.phoneNumber) + " for " + tanaGlobal.formatCurrency(li.bzdAmount));

                String desc = "";
                // For example, a favorite with description "Home" and no date gives "Set as a
                // favorite with a description of Home. To be processed immediately."
                if (li.setFavorite) {
                    if (li.favoriteDescription.isEmpty()) {
                        desc = desc.concat("Set as a favorite. ");
                    } else {
                        desc = desc.concat("Set as a favorite with a description of " + li.favoriteDescription + ". ");
                    }
                }

                if (li.topUpDate.isEmpty()) {
                    desc = desc.concat("To be processed immediately.");
                } else {
                    desc = desc.concat("To be processed " + formatDate(li.topUpDate) + ".");
                }

                holder.holder.tText2.setText(desc);
                // Stored so MyViewHolder.onClick can map the tapped remove icon back to a cart
                // index.
                holder.holder.iImage.setTag(position);

            } else if (li.type == 1) {
                // Example: with defaultPaymentMethod 0 and two methods the spinner gets three
                // entries, the placeholder first and then the descriptions in server order.
                List<String> list = new ArrayList<String>();
                if (defaultPaymentMethod == 0) {
                    list.add(comboBoxString);
                }
                for (PaymentMethodItem pmi : paymentMethodItems) {
                    list.add(pmi.description);
                }

                ArrayAdapter adapterTemp;

                // From Android O the platform spinner layouts are used with a separate drop-down
                // layout; older versions use the app's own item layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    adapterTemp = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, list);
                    adapterTemp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                } else {
                    adapterTemp = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item_old_api, list);
                }

                holder.holder.sSpinner.setAdapter(adapterTemp);

                // The default id is turned into its description and the spinner selects that
                // text's position in the adapter.
                if (defaultPaymentMethod > 0) {
                    String pmd = tanaGlobal.loadPaymentMethodName(paymentMethodItems, defaultPaymentMethod);
                    int spinnerPosition = adapterTemp.getPosition(pmd);
                    holder.holder.sSpinner.setSelection(spinnerPosition);
                }

                if (oneClickOrder == 1) {
                    holder.holder.bPay.setText("1 CLICK PAY");
                }
            }
        }

        @Override
        public int getItemCount() {
            return rowItems.size();
        }

        private class RecycleViewHolder {

            public TextView tText1;
            public TextView tText2;
            public ImageView iImage;
            public Button bPay;
            public Spinner sSpinner;
        }
    }

    /**
     * Rebuilds the rows from scratch: the form row, then, if the cart is not empty, the heading
     * row and every cart entry in order. It also clears the pending future date and favorite
     * description, so the next typed entry starts without them.
     */
    private void loadMenu() {
        topUpFutureDate = "";
        topUpFavoriteDescription = "";
        listItems = new ArrayList<ListItem>();
        listItems.add(new ListItem(1, 0));

        if (cartItems.size() > 0) {
            listItems.add(new ListItem(2, 0));
            listItems.addAll(cartItems);
        }

        // A new adapter is set on each rebuild; getItemViewType relies on the listItems field
        // pointing at the list passed here.
        rAdapter = new MyRecycleAdapter(listItems);
        rView.setAdapter(rAdapter);
        rAdapter.notifyDataSetChanged();

        ViewTreeObserver viewTreeObserver = rView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Row model. The two-argument constructor, used for the form and heading rows, leaves the data
     * fields null, so only type 3 rows carry phone number, amount, date and favorite data.
     */
    private class ListItem {
        public Integer type;
        public Integer subType;
        public Integer phoneNumber;
        public Integer bzdAmount;
        public String topUpDate;
        public Boolean setFavorite;
        public String favoriteDescription;

        public ListItem(Integer type, Integer subType, Integer phoneNumber, Integer bzdAmount, String topUpDate, Boolean setFavorite, String favoriteDescription) {
            this.type = type;
            this.subType = subType;
            this.phoneNumber = phoneNumber;
            this.bzdAmount = bzdAmount;
            this.topUpDate = topUpDate;
            this.setFavorite = setFavorite;
            this.favoriteDescription = favoriteDescription;
        }

        public ListItem(Integer type, Integer subType) {
            this.type = type;
            this.subType = subType;
        }
    }

    /**
     * Handles the pay button. If validateBasicInput stops on the favorite-without-description
     * question, the mode 2 dialog's Yes later submits through onDialogButtonPressed.
     */
    public void onPayPressed(View view) {
        tanaGlobal.hideKeyboard(view, getApplicationContext());

        // With an empty cart, the typed input is the order and must pass validation. With items in
        // the cart, the cart is submitted and only its payment method is checked.
        if (cartItems.size() == 0) {                    // not in cart mode
            inCartMode = false;
            if (!validateBasicInput()) {
                return;
            }
        } else {
            inCartMode = true;
            // The input row is not validated in cart mode, but the cart still needs a payment method
            if (((Spinner) findViewById(R.id.sPaymentMethod)).getSelectedItem().toString() == comboBoxString) {
                tanaDialog.initFirst(this, getLayoutInflater(), true);
                tanaDialog.setControls(1, "You did not select a payment method. ", 3, "Ok", "");
                return;
            }
        }

        // One-click orders first show a mode 6 confirmation whose Yes calls validateTopUp;
        // otherwise the order is submitted right away.
        if (oneClickOrder == 1) {
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(6, "Are you sure you want to perform this top up?", 1, "Yes", "No");
        } else {
            validateTopUp(true);
        }
    }

    public void onFavoritePressed(View view) {
        checkFavorite(true);
    }

    /**
     * The init flag is false on retry, so the dialog that is already open is reused and only
     * switched back to its loading state.
     */
    private void checkFavorite(boolean init) {
        if (init) {
            tanaDialog.initFirst(this, getLayoutInflater(), false);
        }
        tanaDialog.initSecond("Loading...");

        Thread thread = new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";
                Uri.Builder requestParameters = new Uri.Builder()
                        .appendQueryParameter("type", String.valueOf(1));
                httpRequest = tanaGlobal.sendHTTPRequest("load-favorites-check", requestParameters, "load your favorites");

                if (httpRequest.status == 1) {
                    httpResult = true;
                } else {
                    httpResultDescr = httpRequest.errormessage;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        loadCheckFavoriteResult();
                    }
                });
            }
        });
        thread.start();
    }

    private void loadCheckFavoriteResult() {
        if (httpResult) {
            // A "Y" answer, in any letter case, opens the favorites picker with request code 1,
            // which onActivityResult checks; any other answer reports no favorites.
            if (httpRequest.parseJsonString("hasfavorite").equalsIgnoreCase("Y")) {
                tanaDialog.dismiss();
                Intent intent = new Intent(this, ChooseFromFavorite.class);
                intent.putExtra("type", 1);
                startActivityForResult(intent, 1);
            } else {
                tanaDialog.setControls(1, "You do not have any favorites.", 1, "Ok", "");
            }

        } else {
            // Mode 4 makes Retry call checkFavorite(false).
            tanaDialog.setControls(4, httpResultDescr, 3, "Retry", "Cancel");
        }
    }

    /**
     * Builds the items to submit, serialises them as {"topups":[...]}, and sends them with the id
     * of the selected payment method. Outside cart mode it reads the fields bound by
     * validateBasicInput, so that method must have run first; the Integer.valueOf calls depend on
     * its numeric checks having passed.
     */
    private void validateTopUp(Boolean init) {
        if (init) {
            tanaDialog.initFirst(this, getLayoutInflater(), false);
        }
        tanaDialog.initSecond("Processing...");
        processItems = new ArrayList<>();

        if (inCartMode) {
            processItems = cartItems;
            // The cart path skips validateBasicInput, so the spinner is bound here instead.
            sPaymentMethod = findViewById(R.id.sPaymentMethod);
        } else {
            processItems.add(new ListItem(3, 0, Integer.valueOf(ePhoneNumber.getText().toString().trim()),
                    Integer.valueOf(eAmount.getText().toString().trim()), topUpFutureDate, cSetFavorite.isChecked(),
                    topUpFavoriteDescription));
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                String listAsString = "";
                try {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < processItems.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("phonenumber", processItems.get(i).phoneNumber);
                        object.put("bzdamount", processItems.get(i).bzdAmount);
                        object.put("topupdate", processItems.get(i).topUpDate);
                        // Favorites are flagged as 1 and sent with their description; entries that
                        // are not favorites are flagged as 9 and sent without one.
                        if (processItems.get(i).setFavorite) {
                            object.put("setfavorite", 1);
                            object.put("favoritedescription", processItems.get(i).favoriteDescription);
                        } else {
                            object.put("setfavorite", 9);
                        }
                        array.put(object);
                    }

                    JSONObject object2 = new JSONObject();
                    object2.put("topups", array);

                    listAsString = object2.toString();
                } catch (Exception e) {
                }

                Uri.Builder requestParameters = new Uri.Builder()
                        .appendQueryParameter("topups", listAsString)
                        .appendQueryParameter("paymentmethod", String.valueOf(tanaGlobal.loadPaymentMethodId(paymentMethodItems, sPaymentMethod.getSelectedItem().toString())));

                httpRequest = tanaGlobal.sendHTTPRequest("validate-submit-top-up", requestParameters, "process this order");

                if (httpRequest.status == 1) {
                    httpResult = true;
                    // Kept for the one-click success dialog shown by loadValidateResult.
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
        });
        thread.start();
    }

    private void loadValidateResult() {
        if (httpResult) {
            // A completed one-click order shows the success message in mode 5, whose Ok goes back
            // to the main menu; other orders move on to a validation screen.
            if (httpRequest.parseJsonInt("isoneclickorder") == 1) {
                tanaDialog.setControls(5, httpResultDescr, 2, "Ok", "");
            } else {
                tanaDialog.dismiss();

                Intent intent;
                // Payment method 1 gets a ValidationItem built from the amount, the description,
                // five summary lines and a summary; any other method passes the raw response JSON
                // to ValidationBankTransfer with fromtype 1.
                if (httpRequest.parseJsonInt("paymentmethodused") == 1) {
                    ValidationItem item = new ValidationItem(1, httpRequest.parseJsonString("validatemessage"),
                            httpRequest.parseJsonInt("validationid"), httpRequest.parseJsonDouble("paypalamount"),
                            httpRequest.parseJsonString("paypaldescription"), httpRequest.parseJsonString("explanation"),
                            httpRequest.parseJsonString("firstlinedescription"), httpRequest.parseJsonString("firstlineamount"),
                            httpRequest.parseJsonString("secondlinedescription"), httpRequest.parseJsonString("secondlineamount"),
                            httpRequest.parseJsonString("thirdlinedescription"), httpRequest.parseJsonString("thirdlineamount"),
                            httpRequest.parseJsonString("fourthlinedescription"), httpRequest.parseJsonString("fourthlineamount"),
                            httpRequest.parseJsonString("fifthlinedescription"), httpRequest.parseJsonString("fifthlineamount"), httpRequest.parseJsonString("summary"));

                    intent = new Intent(this, Validation.class);
                    intent.putExtra("validationitem", item);
                } else {
                    intent = new Intent(this, ValidationBankTransfer.class);
                    intent.putExtra("fromtype", 1);
                    intent.putExtra("jsonstring", httpRequest.jsonData.toString());
                }
                startActivity(intent);
            }
        } else {
            // An error message inside the response is shown as a plain message; without one, the
            // request's own error is shown in mode 3 so Retry calls validateTopUp(false).
            if (!httpRequest.parseJsonString("errormessage").isEmpty()) {
                tanaDialog.setControls(1, httpRequest.parseJsonString("errormessage"), 3, "Ok", "");
            } else {
                tanaDialog.setControls(3, httpResultDescr, 3, "Retry", "Cancel");
            }
        }
    }

    public void onCartPressed(View view) {
        // Set before validation so that, if the favorite question appears, its Yes adds the entry
        // to the cart instead of submitting it.
        inCartMode = true;

        if (!validateBasicInput()) {
            return;
        }

        addToCart();
    }

    /**
     * Looks the form views up on every call because loadMenu sets a new adapter, which can replace
     * the form row's views. Checks run in stages: required fields, numeric text, future date,
     * favorite description. Each stage shows what it found and returns false, so a later stage
     * runs only when the earlier ones pass. Example: an empty phone number and an empty amount
     * give both messages in one dialog.
     */
    private boolean validateBasicInput() {
        ePhoneNumber = findViewById(R.id.ePhoneNumber);
        eAmount = findViewById(R.id.eAmount);
        cSetFavorite = findViewById(R.id.cSetFavorite);
        cSetFutureDate = findViewById(R.id.cSetFutureDate);
        sPaymentMethod = findViewById(R.id.sPaymentMethod);

        String error = "";
        if (ePhoneNumber.getText().toString().trim().length() == 0) {
            error = error.concat("You did not enter a phone number. ");
        }

        if (eAmount.getText().toString().trim().length() == 0) {
            error = error.concat("You did not enter an amount. ");
        }

        if (sPaymentMethod.getSelectedItem().toString() == comboBoxString) {
            error = error.concat("You did not select a payment method. ");
        }

        if (error.length() > 0) {
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(1, error, 3, "Ok", "");
            return false;
        }

        if (!tanaGlobal.isInteger(ePhoneNumber.getText().toString().trim())) {
            error = error.concat("The phone number entered must contain only numeric characters. ");
        }

        if (!tanaGlobal.isInteger(eAmount.getText().toString().trim())) {
            error = error.concat("The amount entered must contain only numeric characters. ");
        }

        if (error.length() > 0) {
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(1, error, 3, "Ok", "");
            return false;
        }

        // Unticking the future date box throws away a date picked earlier, so the entry is
        // processed immediately.
        if (cSetFutureDate.isChecked()) {
            if (topUpFutureDate.isEmpty()) {
                error = "This top up is set to occur in the future but no date has been selected.";
            }
        } else {
            topUpFutureDate = "";
        }

        if (error.length() > 0) {
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(1, error, 3, "Ok", "");
            return false;
        }

        // Mode 2 asks whether to continue with no description; the method returns false so the
        // caller stops, and Yes resumes through onDialogButtonPressed.
        if (cSetFavorite.isChecked() && topUpFavoriteDescription.isEmpty()) {
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(2, "This top is set as a favorite but no favorite description has been entered. The phone number will be used as the description. Are you sure you want to continue?",
                    1, "Yes", "No");
            return false;
        }
        return true;
    }

    private void addToCart() {
        // Uses the views and values bound by validateBasicInput; the following loadMenu also
        // clears the date and favorite description for the next entry.
        cartItems.add(new ListItem(3, 0, Integer.valueOf(ePhoneNumber.getText().toString().trim()),
                Integer.valueOf(eAmount.getText().toString().trim()), topUpFutureDate, cSetFavorite.isChecked(),
                topUpFavoriteDescription));
        loadMenu();
    }

    /**
     * Shows the description prompt only while the favorite box is ticked; loadScreenFromFavorite
     * also calls this with the checkbox itself. The null checks return early when there is no view
     * or no prompt text view.
     */
    public void onCFavoritePressed(View view) {
        if (view == null) {
            return;
        }

        TextView tText = findViewById(R.id.tFavorite);
        CheckBox cb = (CheckBox) view;

        if (tText == null) {
            return;
        }

        if (cb.isChecked()) {
            tText.setVisibility(View.VISIBLE);
        } else {
            tText.setVisibility(View.INVISIBLE);
        }
    }

    public void onCFutureDatePressed(View view) {
        if (view == null) {
            return;
        }

        TextView tText = findViewById(R.id.tFutureDate);
        CheckBox cb = (CheckBox) view;

        if (tText == null) {
            return;
        }

        if (cb.isChecked()) {
            tText.setVisibility(View.VISIBLE);
        } else {
            tText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens a date picker at today's date and stores the choice in topUpFutureDate as yyyyMMdd
     * text.
     */
    public void onTFutureDatePressed(View v) {
        final Calendar c = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, so one is added before formatting.
                String month = String.valueOf(monthOfYear + 1);
                String day = String.valueOf(dayOfMonth);
                // Pads month and day to two digits: month "3" takes "00".substring(1), which is
                // "0", and gives "03", while day "12" takes an empty prefix and stays "12".
                topUpFutureDate = String.valueOf(year) + "00".substring(month.length()) + month + "00".substring(day.length()) + day;
                loadFutureDateText();

            }
        };

        DatePickerDialog dpd =
                new DatePickerDialog(this, callBack, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        // The Ok button is replaced so that focus is cleared before the picker's year, month and
        // day are read and passed to the same callback.
        dpd.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = dpd.getDatePicker();
                datePicker.clearFocus();
                callBack.onDateSet(datePicker, datePicker.getYear(),
                        datePicker.getMonth(), datePicker.getDayOfMonth());
            }
        });

        dpd.show();
    }

    /**
     * Prompts for a description until one is stored, then shows it.
     */
    private void loadFavoriteText() {
        TextView tText = findViewById(R.id.tFavorite);
        if (topUpFavoriteDescription.isEmpty()) {
            tText.setText("Tap to enter description");
        } else {
            tText.setText("with a description of " + topUpFavoriteDescription);
        }
    }

    private void loadFutureDateText() {
        TextView tText = findViewById(R.id.tFutureDate);
        tText.setText(formatDate(topUpFutureDate));
    }

    /**
     * The entered text is handled in onInputDialogButtonPressed.
     */
    public void onTFavoritePressed(View v) {
        tanaInputDialog.init(this, getLayoutInflater(), "Enter a description for the favorite:");
    }

    public void onInputDialogButtonPressed(View view) {
        Boolean dismiss = true;

        // Only the primary button stores the text, and only when input is present; failed input
        // keeps the dialog open, while any other button just closes it.
        if (view.getId() == R.id.bDialogButton1) {    // primary button pressed
            if (tanaInputDialog.validateInput("No description was entered")) {
                topUpFavoriteDescription = tanaInputDialog.getInput();
                loadFavoriteText();
            } else {
                dismiss = false;
            }
        }

        if (dismiss) {
            tanaInputDialog.dismiss();
        }
    }

    /**
     * Continues the action named by the dialog's mode. Paths that submit keep the dialog open,
     * because validateTopUp switches it to its processing state; every other path, including modes
     * not listed here, closes it.
     */
    public void onDialogButtonPressed(View view) {
        Boolean dismiss = true;

        if (tanaDialog.mode == 2) {                                                     // favorite without description confirmed
            if (view.getId() == R.id.bDialogButton1) {                                  // primary button pressed
                if (inCartMode) {
                    addToCart();
                } else {
                    validateTopUp(true);
                    dismiss = false;
                }
            }
        } else if (tanaDialog.mode == 3) {                                              // retry validation
            if (view.getId() == R.id.bDialogButton1) {                                  // primary button pressed
                validateTopUp(false);
                dismiss = false;
            }
        } else if (tanaDialog.mode == 4) {
            if (view.getId() == R.id.bDialogButton1) {                                  // primary button pressed
                checkFavorite(false);
                dismiss = false;
            }
        } else if (tanaDialog.mode == 5) {
            if (view.getId() == R.id.bDialogButton1) {                                  // primary button pressed
                Intent intent = new Intent(this, MainMenu.class);
                // New task plus clear task makes the main menu the only screen left in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        } else if (tanaDialog.mode == 6) {                                              // confirm 1-CLICK PAY
            if (view.getId() == R.id.bDialogButton1) {                                  // primary button pressed
                validateTopUp(true);
                dismiss = false;
            }
        }

        if (dismiss) {
            tanaDialog.dismiss();
        }
    }

    /**
     * Sums the amounts of the cart entries and words the count. Example: entries of 10 and 25 give
     * "2 top ups for BZD " followed by the formatted 35; exactly one entry uses "top up".
     */
    private String loadCartTotals() {
        int amount = 0;

        for (ListItem item : cartItems) {
            amount += item.bzdAmount.intValue();
        }

        String result = cartItems.size() == 1 ? " top up " : " top ups ";
        result = cartItems.size() + result + "for BZD " + tanaGlobal.formatCurrency(amount);

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only answers to the favorites request with an OK result are used; action 1 fills the
        // form, action 2 adds to the cart, and any other action just stores the returned list.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            favoriteItems = (ArrayList<FavoriteItem>) intent.getSerializableExtra("favoriteitems");
            int action = intent.getIntExtra("action", 0);

            if (action == 1) {
                loadScreenFromFavorite();
            } else if (action == 2) {
                loadCartFromFavorite();
            }
        }
    }

    /**
     * Fills the form from the first returned favorite only, ticks the favorite box and shows its
     * description and prompt.
     */
    private void loadScreenFromFavorite() {
        ePhoneNumber = findViewById(R.id.ePhoneNumber);
        eAmount = findViewById(R.id.eAmount);
        cSetFavorite = findViewById(R.id.cSetFavorite);

        ePhoneNumber.setText(favoriteItems.get(0).phoneNumber.toString());
        eAmount.setText(favoriteItems.get(0).amount.toString());
        cSetFavorite.setChecked(true);

        topUpFavoriteDescription = favoriteItems.get(0).description;
        loadFavoriteText();
        onCFavoritePressed(cSetFavorite);
    }

    /**
     * Each favorite becomes a cart entry processed immediately and marked as a favorite with its
     * own description.
     */
    private void loadCartFromFavorite() {
        for (FavoriteItem fi : favoriteItems) {
            cartItems.add(new ListItem(3, 0, fi.phoneNumber, fi.amount, "", true, fi.description));
        }
        loadMenu();
    }

    /**
     * Turns yyyyMMdd text into "on " followed by the short weekday, month and day in the default
     * locale; text that does not parse, including an empty string, gives the unknown-date wording.
     */
    private String formatDate(String indate) {
        SimpleDateFormat tempFormat = new SimpleDateFormat("yyyyMMdd");
        Date date;

        try {
            date = tempFormat.parse(indate);
            tempFormat.applyPattern("EEE MMM d");
            indate = "on " + tempFormat.format(date);
        } catch (ParseException e) {
            indate = "on unknown date selected";
        }

        return indate;
    }

    /**
     * Wired to the Retry button shown by loadPaymentMethodResult after a failed load.
     */
    public void onRetryPressed(View view) {
        loadPaymentMethods();
    }

}
