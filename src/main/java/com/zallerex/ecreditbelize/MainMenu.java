/*
 * Runs the app's main screen. It makes sure the user is registered, fetches the menu from the
 * server on a worker thread, and shows it in a RecyclerView of section headers, fixed options,
 * incomplete orders and saved favorites. Each server call follows one pattern: a background thread
 * calls tanaGlobal.sendHTTPRequest, then posts to the UI thread, which fills the shared httpResult
 * and httpResultDescr fields and calls the matching result method. One TanaProcessDialog instance
 * serves every flow, and the mode number last given to setControls tells onDialogButtonPressed
 * which flow a button press belongs to. Tapping a row opens another activity, or, for a favorite,
 * runs a top up or remove flow that ends by reloading the menu.
 */
package com.zallerex.ecreditbelize;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here. onCreate binds the views and the list layout once. onResume then
 * either runs sign-up or reloads the menu, so the menu is fetched again each time this screen
 * comes back to the front.
 */
public class MainMenu extends AppCompatActivity {
    /**
     * Holds the last validate-submit-favorite response so loadValidateResult can read fields
     * beyond status and message. In this class only validatePerformFavorite writes it.
     */
    TanaHTTPRequest httpRequest;
    /**
     * One dialog reused by sign-up, favorite validation, the top up confirmation and favorite
     * removal. The mode passed to setControls decides what its buttons do, so the flow that set it
     * last owns the buttons.
     */
    TanaProcessDialog tanaDialog = new TanaProcessDialog();
    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;
    TanaGlobal tanaGlobal;
    /**
     * menuHasBeenLoaded starts false and turns true after the first successful build. From then
     * on, reloads skip the spinner and error views, and a failed reload leaves the old list on
     * screen. httpResult starts as null and is set before each read.
     */
    Boolean httpResult, menuHasBeenLoaded = false;
    /**
     * Server-provided texts for the menu. An empty value makes the option show its default title
     * and subtitle. A non-empty value replaces them, and onBindViewHolder turns that row red.
     * bankTransferVideo also decides whether the demo row is added at all.
     */
    String httpResultDescr, unreadMessage = "", unreadMessageSubTitle = "", promotionMessage = "", promotionMessageSubTitle = "", historyMessage = "", historyMessageSubTitle = "", bankTransferVideo = "";
    View giftCardView;

    RecyclerView rView;
    MyRecycleAdapter rAdapter;
    /**
     * Server flag read on each successful load. When it is 1, a favorite top up asks for
     * confirmation first; any other value starts validation straight away.
     */
    int oneClickOrder;
    /**
     * The row a favorite flow is working on. onClick sets it before each dialog or request, and
     * the worker threads and loadFavoriteBillPay read it later, so it must be set before those
     * flows start.
     */
    ListItem inProcessListItem;
    /**
     * listItems is what the adapter shows and what onClick indexes by tag. The other two lists are
     * rebuilt from each successful response and merged into listItems by loadMenuResult.
     */
    ArrayList<ListItem> listItems = new ArrayList<ListItem>(), favoriteListItems = new ArrayList<ListItem>(), incompleteTransactionListItems = new ArrayList<ListItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is cast to TanaGlobal, so the app's Application class must be
        // TanaGlobal or this throws ClassCastException. initGlobalVars runs before any of its
        // fields are read here.
        tanaGlobal = (TanaGlobal)getApplicationContext();
        tanaGlobal.initGlobalVars();

        setContentView(R.layout.activity_main_menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tMessage = findViewById(R.id.tMessage);
        pLoading = findViewById(R.id.pLoading);
        bRetry = findViewById(R.id.bRetry);
        rView = findViewById(R.id.rView);

        // Fixed size is off because the number of rows changes between loads, for example when
        // favorites or incomplete orders appear or disappear.
        rView.setHasFixedSize(false);
        rView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rView.setLayoutManager(layoutManager);

        // Only a registered user gets this immediate re-setup, and here it runs on the main
        // thread. A new user (userId 0) is handled later in onResume by checkSignUp, which makes
        // the same two calls on a worker thread.
        if (tanaGlobal.userId > 0)
        {
            // Re-run the app setup for a registered user
            tanaGlobal.loaded = false;
            tanaGlobal.checkInitVars();
        }

        this.setTitle("Main Menu");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onResume runs after onCreate and again on every return to this screen. A registered user
        // therefore gets a fresh menu fetch each time, for example when coming back from a top up
        // or the message screen.
        if (tanaGlobal.userId == 0)
        {
            checkSignUp(true);
        }
        else
        {
            loadMenu();
        }
    }

    /**
     * Runs app setup on a worker thread and then checks whether it produced a user id. showDialog
     * is true on first entry, when the dialog still needs initFirst. It is false when the dialog's
     * own Retry button calls back in, because that path keeps the already open dialog.
     */
    private void checkSignUp(final Boolean showDialog)
    {
        if (showDialog)
        {
            tanaDialog.initFirst(this, getLayoutInflater(), false);
        }

        tanaDialog.initSecond("Loading application...");

        new Thread(new Runnable() {
            public void run() {
                tanaGlobal.loaded = false;
                tanaGlobal.checkInitVars();

                runOnUiThread(new Runnable() {
                    public void run() {
                        // A userId still at 0 means setup failed. Mode 1 offers Retry, which calls
                        // checkSignUp again, or Cancel, which closes the app. On success the
                        // dialog closes, the menu loads, and the notification permission check
                        // runs. In this class, that check is reached only from this first-time
                        // sign-up path.
                        if  (tanaGlobal.userId == 0)
                        {
                            tanaDialog.setControls(1, tanaGlobal.userRegistrationError, 3, "Retry", "Cancel");
                        }
                        else
                        {
                            tanaDialog.dismiss();
                            loadMenu();
                            askForNotifications();
                        }
                    }
                });
            }
        }).start();
    }

    //region Load Menu

    private void askForNotifications()
    {
        // Check if post notifications permission is on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 (TIRAMISU), posting notifications needs a runtime permission, so
            // older versions skip this. The request is made only when the permission is not yet
            // granted. Request code 0 is passed through, and onRequestPermissionsResult here only
            // hands the result to super.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    /**
     * Fetches the menu on a worker thread and rebuilds the list through loadMenuResult. It is
     * called from onResume, the Retry button, a successful sign-up, a removed favorite and a
     * confirmed top up. Before the first success it shows the spinner and clears every server text
     * and the oneClickOrder flag. Later calls leave the current list and texts on screen while the
     * request runs.
     */
    private void loadMenu(){
        if (!menuHasBeenLoaded)
        {
            bRetry.setVisibility(View.INVISIBLE);
            tMessage.setVisibility(View.INVISIBLE);
            pLoading.setVisibility(View.VISIBLE);
            unreadMessage = ""; unreadMessageSubTitle = "";
            promotionMessage = ""; promotionMessageSubTitle = "";
            historyMessage = ""; historyMessageSubTitle = "";
            bankTransferVideo = "";
            oneClickOrder = 0;
        }

        new Thread(new Runnable() {
            public void run() {
                final TanaHTTPRequest tempRequest = tanaGlobal.sendHTTPRequest("load-main-menu", null, "load the menu");

                runOnUiThread(new Runnable() {
                    public void run() {
                        // httpResult and httpResultDescr are shared by every background request in
                        // this class. Each request writes them here on the UI thread, right before
                        // its result method reads them, so requests in flight at the same time
                        // never read each other's result.
                        httpResult = false;
                        httpResultDescr = "";

                        // On status 1, the server texts and flags are copied into fields before
                        // the two arrays are parsed. That way everything loadMenuResult reads is
                        // set by the time it runs.
                        if (tempRequest.status == 1) {
                            httpResult = true;

                            unreadMessage = tempRequest.parseJsonString("unreadmessage");
                            unreadMessageSubTitle = tempRequest.parseJsonString("unreadmessagesubtitle");
                            promotionMessage = tempRequest.parseJsonString("promotionmessage");
                            promotionMessageSubTitle = tempRequest.parseJsonString("promotionmessagesubtitle");
                            historyMessage = tempRequest.parseJsonString("historymessage");
                            historyMessageSubTitle = tempRequest.parseJsonString("historymessagesubtitle");
                            bankTransferVideo = tempRequest.parseJsonString("banktransfervideo");
                            oneClickOrder = tempRequest.parseJsonInt("oneclickorder");

                            // The favorites list is replaced, not appended to, so a favorite
                            // removed on the server is gone after the next load. An entry with
                            // istopup 1 becomes a top up favorite holding only its id and two
                            // texts. Any other entry becomes a bill pay favorite that also keeps
                            // the company code, company description and two detail values that
                            // loadFavoriteBillPay passes on.
                            favoriteListItems = new ArrayList<ListItem>();
                            if (tempRequest.validJsonValue("favoritearray"))
                            {
                                try {
                                    JSONArray jsonArray = new JSONArray(tempRequest.jsonData.getString("favoritearray"));
                                    JSONObject jsonObject;
                                    ListItem listItem;

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        jsonObject = jsonArray.getJSONObject(i);

                                        // optInt gives 0 when istopup is missing or not a number,
                                        // so such an entry is built as a bill pay favorite.
                                        if (jsonObject.optInt("istopup") == 1)
                                        {
                                            listItem = new ListItem(TYPE_FAVORITE, SUBTYPE_TOP_UP, jsonObject.optInt("itemid"), jsonObject.optString("text"), jsonObject.optString("text2"));
                                        }
                                        else
                                        {
                                            listItem = new ListItem(TYPE_FAVORITE, SUBTYPE_BILL_PAY, jsonObject.optInt("itemid"), jsonObject.optInt("companycode"), jsonObject.optString("companydescription"), jsonObject.optString("detail1"), jsonObject.optString("detail2"), jsonObject.optString("text"), jsonObject.optString("text2"));
                                        }

                                        favoriteListItems.add(listItem);
                                    }
                                }
                                catch(JSONException e)
                                {
                                    // A malformed array marks the whole load as failed even though
                                    // status was 1. Before the first success, the user sees this
                                    // message and the Retry button. After it, loadMenuResult keeps
                                    // the old list and shows nothing.
                                    httpResult = false;
                                    httpResultDescr = "Our server encountered an error when trying to load the menu. Error code 1. Please try again.";
                                }
                            }

                            incompleteTransactionListItems = new ArrayList<ListItem>();
                            if (tempRequest.validJsonValue("incompletetransactionarray"))
                            {
                                try {
                                    JSONArray jsonArray = new JSONArray(tempRequest.jsonData.getString("incompletetransactionarray"));
                                    JSONObject jsonObject;
                                    ListItem listItem;

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        jsonObject = jsonArray.getJSONObject(i);

                                        // Incomplete orders reuse subType for the server's
                                        // recordtype and colorCode for its colorcode. onClick uses
                                        // the recordtype to pick the next screen, and
                                        // onBindViewHolder passes the colorcode to
                                        // tanaGlobal.colorStatus.
                                        listItem = new ListItem(TYPE_INCOMPLETE_TRANSACTION, jsonObject.optInt("recordtype"), jsonObject.optInt("id"), jsonObject.optString("detail"), jsonObject.optString("status"), jsonObject.optInt("colorcode"));

                                        incompleteTransactionListItems.add(listItem);
                                    }
                                }
                                catch(JSONException e)
                                {
                                    // As with favorites, the load fails and the menu is not rebuilt
                                    // from the orders parsed before the failure.
                                    httpResult = false;
                                    httpResultDescr = "Our server encountered an error when trying to load the menu. Error code 1. Please try again.";
                                }
                            }

                            // The global configClientId is only overwritten when the server sends
                            // a non-empty value, so a response without it keeps the previous id.
                            if (!tempRequest.parseJsonString("configclientid").isEmpty())
                                tanaGlobal.configClientId = tempRequest.parseJsonString("configclientid");
                        }
                        else {
                            // On failure, an errormessage sent by the server takes precedence. The
                            // request's own errormessage field is used when the server sent none.
                            if (!tempRequest.parseJsonString("errormessage").isEmpty())
                                httpResultDescr = tempRequest.parseJsonString("errormessage");
                            else
                                httpResultDescr = tempRequest.errormessage;
                        }

                        // Called on the UI thread for both outcomes. It must come after everything
                        // above, because loadMenuResult reads httpResult, httpResultDescr and each
                        // field set here.
                        loadMenuResult();
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the full list in a fixed order: incomplete orders with their header if there are any,
     * then Main Options, then Favorites with their header if there are any, then More Options. For
     * example, one incomplete order, no favorites and no server texts give 1 header + 1 order + 1
     * header + 4 options + 1 header + 5 options (settings, promotions, rate, share, about) = 13
     * rows. A non-empty bankTransferVideo adds the demo row, for 14.
     */
    private void loadMenuResult()
    {
        if (httpResult)
        {
            // A new list object is built on each success. The adapter created further down wraps
            // this new object, not the previous one.
            listItems = new ArrayList<ListItem>();

            if (! incompleteTransactionListItems.isEmpty())
            {
                ListItem listItem = new ListItem(TYPE_MAIN_MENU, SUBTYPE_NO_SUBTYPE_NEEDED, "Incomplete Orders");
                listItems.add(listItem);

                for(ListItem listItem2: incompleteTransactionListItems) {
                    listItems.add(listItem2);
                }
            }

            ListItem listItem = new ListItem(TYPE_MAIN_MENU, SUBTYPE_NO_SUBTYPE_NEEDED, "Main Options");
            listItems.add(listItem);

            listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_TOP_UP, "Perform Top Up", "Send top up to any number instantly");
            listItems.add(listItem);

            listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_GIFT_CARD, "Purchase Gift Card", "Google Play, Apple iTunes, Netflix and more");
            listItems.add(listItem);

            // History, chat and promotions each show the server's text instead of their default
            // when one was sent. onBindViewHolder colors those rows red by testing the same three
            // fields.
            if (historyMessage.isEmpty())
            {
                listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_HISTORY, "History", "View all your previous transactions");
                listItems.add(listItem);
            }
            else
            {
                listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_HISTORY, historyMessage, historyMessageSubTitle);
                listItems.add(listItem);
            }

            if (unreadMessage.isEmpty())
            {
                listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_CHAT, "Chat With Us", "We are ready to help with any problem");
                listItems.add(listItem);
            }
            else
            {
                listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_CHAT, unreadMessage, unreadMessageSubTitle);
                listItems.add(listItem);
            }

            if (! favoriteListItems.isEmpty())
            {
                listItem = new ListItem(TYPE_MAIN_MENU, SUBTYPE_NO_SUBTYPE_NEEDED, "Favorites");
                listItems.add(listItem);

                for(ListItem listItem2: favoriteListItems) {
                    listItems.add(listItem2);
                }
            }

            listItem = new ListItem(TYPE_MAIN_MENU, SUBTYPE_NO_SUBTYPE_NEEDED, "More Options");
            listItems.add(listItem);

            if (! bankTransferVideo.isEmpty())
            {
                listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_BANK_TRANSFER_DEMO, "See Demo", "See how easy it is to use our app");
                listItems.add(listItem);
            }

            listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_SETTINGS, "Settings", "Set up notifications, receipts, and more");
            listItems.add(listItem);

            if (promotionMessage.isEmpty())
            {
                listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_PROMOTIONS, "Promotions", "Be informed of the latest promotions");
                listItems.add(listItem);
            }
            else
            {
                listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_PROMOTIONS, promotionMessage, promotionMessageSubTitle);
                listItems.add(listItem);
            }

            listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_RATE_APP, "Rate Our App", "Good or bad, we appreciate your feedback");
            listItems.add(listItem);

            listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_SHARE_APP, "Share", "Tell your friends about Acme Topup");
            listItems.add(listItem);

            listItem = new ListItem(TYPE_MAIN_OPTION, SUBTYPE_ABOUT_US, "About Us", "Who are we and what we do");
            listItems.add(listItem);

            // A new adapter is made on every successful load instead of updating the old one.
            // Position tags set while binding therefore always point into the list this adapter
            // holds.
            rAdapter = new MyRecycleAdapter(listItems);
            rView.setAdapter(rAdapter);
            rAdapter.notifyDataSetChanged();

            rView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
            });

            // Only the first success switches the screen from the loading views to the list. Later
            // successes only swap the adapter.
            if (!menuHasBeenLoaded) {
                tMessage.setVisibility(View.GONE);
                pLoading.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);
                rView.setVisibility(View.VISIBLE);

                menuHasBeenLoaded = true;
            }
        } else if (!menuHasBeenLoaded) {
            // Reached only while no menu has loaded yet. A later failure matches neither branch,
            // so the user keeps the last good menu and sees no message. The error color is read
            // from a string resource and parsed as a color.
            tMessage.setText(httpResultDescr);
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);

            bRetry.setVisibility(View.VISIBLE);
            pLoading.setVisibility(View.INVISIBLE);
        }
    }

    //endregion

    //region Validate Favorite

    private void validatePerformFavorite(final Boolean showDialog)
    {
        // Asks the server to validate a top up for inProcessListItem's favorite. showDialog is
        // false only when the mode 3 Retry button calls back in while the dialog is still open.
        if (showDialog)
        {
            tanaDialog.initFirst(this, getLayoutInflater(), false);
        }

        tanaDialog.initSecond("Processing...");

        new Thread(new Runnable() {
            public void run() {
                // itemId.toString() needs a non-null itemId. Favorite rows are built with the
                // itemid from the response.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("favoriteid", inProcessListItem.itemId.toString())
                        .appendQueryParameter("paymentmethod", "99");

                final TanaHTTPRequest request = tanaGlobal.sendHTTPRequest("validate-submit-favorite", builder, "process this top up");

                runOnUiThread(new Runnable() {
                    public void run() {
                        httpResult = false;
                        httpResultDescr = "";

                        // The response is kept in the httpRequest field rather than a local,
                        // because loadValidateResult reads further values from it.
                        httpRequest = request;

                        if (httpRequest.status == 1) {
                            httpResult = true;
                            // On success, successmessage becomes the text that loadValidateResult
                            // shows in the one-click case.
                            httpResultDescr = httpRequest.parseJsonString("successmessage");
                        } else {
                            httpResultDescr = httpRequest.errormessage;
                        }

                        loadValidateResult();
                    }
                });
            }
        }).start();
    }

    /**
     * Picks one of three outcomes from the stored response. If isoneclickorder is 1, the server's
     * successmessage is shown in an Ok dialog and the menu reloads, with no further screen.
     * Otherwise the dialog closes and a confirmation screen opens. If paymentmethodused is 1, it
     * gets a ValidationItem built from up to five description and amount line pairs. For any other
     * value, the raw JSON goes to the bank transfer screen.
     */
    private void loadValidateResult()
    {
        if (httpResult)
        {
            if (httpRequest.parseJsonInt("isoneclickorder") == 1)
            {
                tanaDialog.setControls(5, httpResultDescr, 2, "Ok", "");
                loadMenu();
            }
            else
            {
                Intent intent;
                tanaDialog.dismiss();

                if (httpRequest.parseJsonInt("paymentmethodused") == 1)
                {
                    ValidationItem validationItem = new ValidationItem(
                            1, httpRequest.parseJsonString("validatemessage"),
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

                    intent = new Intent(MainMenu.this, Validation.class);
                    intent.putExtra("validationitem", validationItem);
                }
                else
                {
                    intent = new Intent(MainMenu.this, ValidationBankTransfer.class);
                    // fromtype is 1 on this favorite path and 2 when an incomplete order opens the
                    // same screen.
                    intent.putExtra("fromtype", 1);
                    intent.putExtra("jsonstring", httpRequest.jsonData.toString());
                }

                startActivity(intent);
            }
        }
        else
        {
            // A failure that carries a server errormessage gets an Ok-only dialog. A failure
            // without one gets Retry and Cancel in mode 3, and Retry calls validatePerformFavorite
            // again while the dialog stays open.
            if (!httpRequest.parseJsonString("errormessage").isEmpty())
            {
                // Mode 5 has no case in onDialogButtonPressed, so Ok only closes the dialog.
                tanaDialog.setControls(5, httpRequest.parseJsonString("errormessage"), 3, "Ok", "");
            }
            else
            {
                tanaDialog.setControls(3, httpResultDescr, 3, "Retry", "Cancel");
            }
        }
    }

    //endregion

    //region Ask yes/no for favorite options

    private void askYesNoForFavorite()
    {
        // With oneClickOrder 1, the user confirms in mode 4, and Yes starts
        // validatePerformFavorite with a freshly initialised dialog. Otherwise validation starts
        // at once and reaches the same flow without the question.
        if (oneClickOrder == 1)
        {
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(4, "Are you sure you want to perform this top up?", 1, "Yes", "No");
        }
        else
        {
            validatePerformFavorite(true);
        }
    }

    private void loadFavoriteBillPay()
    {
        // Bill pay favorites skip the server validation here. Their company code, description,
        // both details and title go to PerformBillPay as a FavoriteItem extra.
        FavoriteItem favoriteItem = new FavoriteItem(inProcessListItem.companyCode, inProcessListItem.companyDescription, inProcessListItem.detail1, inProcessListItem.detail2, inProcessListItem.text1);
        Intent intent = new Intent(MainMenu.this, PerformBillPay.class);
        intent.putExtra("favoriteitem", favoriteItem);
        startActivity(intent);
    }

    /**
     * Maps a row to its drawable. Main options are matched by subtype; favorites and incomplete
     * orders by type alone. Any other combination returns 0, and header rows are never given an
     * icon when bound. Example: a bill pay favorite (type 4, subtype 2) fails every main option
     * check and returns ic_favorite.
     */
    private int loadIcon(ListItem listItem) {
        if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_TOP_UP)
            return R.drawable.ic_topup;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_BILL_PAY)
            return R.drawable.ic_billpay;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_HISTORY)
            return R.drawable.ic_history;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_CHAT)
            return R.drawable.ic_chat;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_SHARE_APP)
            return R.drawable.ic_share;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_ABOUT_US)
            return R.drawable.ic_about;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_TOP_UP_FEES)
            return R.drawable.ic_fee;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_SETTINGS)
            return R.drawable.ic_setting;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_PROMOTIONS)
            return R.drawable.ic_promotion;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_BANK_TRANSFER_DEMO)
            return R.drawable.ic_demo;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_RATE_APP)
            return R.drawable.ic_rate;
        else if (listItem.type == TYPE_MAIN_OPTION && listItem.subType == SUBTYPE_GIFT_CARD)
            return R.drawable.ic_gift_card;
        else if (listItem.type == TYPE_FAVORITE)
            return R.drawable.ic_favorite;
        else if (listItem.type == TYPE_INCOMPLETE_TRANSACTION)
            return R.drawable.ic_incomplete;
        else
            return 0;
    }

    //endregion

    //region Favorite

    private void confirmRemoveFavorite()
    {
        // Opens the dialog in mode 2. Its Yes button keeps the dialog open and runs
        // processRemoveFavorite.
        tanaDialog.initFirst(this, getLayoutInflater(), false);
        tanaDialog.setControls(2, "Are you sure you want to remove this favorite?", 1, "Yes", "No");
    }

    /**
     * Relies on the dialog opened by confirmRemoveFavorite, which is why it only calls initSecond
     * to change the message.
     */
    private void processRemoveFavorite()
    {
        tanaDialog.initSecond("Removing favorite...");

        new Thread(new Runnable() {
            public void run() {
                // Unboxes itemId. Favorite rows always get an itemId from the response, so it is
                // set for them.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("favoriteid", Integer.toString(inProcessListItem.itemId));

                final TanaHTTPRequest tempRequest = tanaGlobal.sendHTTPRequest("remove-favorite", builder, "remove this favorite");

                runOnUiThread(new Runnable() {
                    public void run() {
                        httpResult = false;
                        httpResultDescr = "";

                        if (tempRequest.status == 1) {
                            httpResult = true;
                        } else {
                            httpResultDescr = tempRequest.errormessage;
                        }

                        loadRemoveResult();
                    }
                });
            }
        }).start();
    }

    private void loadRemoveResult()
    {
        // On success the menu reloads in the background while the toast shows and the dialog
        // closes. On failure the dialog stays in mode 2, so Retry sends the same removal again for
        // the same inProcessListItem.
        if (httpResult)
        {
            loadMenu();
            Toast.makeText(getApplicationContext(), "Favorite removed", Toast.LENGTH_SHORT).show();
            tanaDialog.dismiss();
        }
        else
        {
            tanaDialog.setControls(2, httpResultDescr, 3, "Retry", "Cancel");
        }
    }

    //endregion

    //region Onclick

    // This button only appears when there was an error loading the menu
    public void onRetryPressed(View v)
    {
        loadMenu();
    }

    /**
     * Handles both dialog buttons for every flow. bDialogButton1 is the action button (Retry or
     * Yes). The other button, and both buttons in mode 5 or any mode not listed, only close the
     * dialog. Action branches set dismissDialog to false because the flow they start reuses the
     * open dialog for its progress and result.
     */
    public void onDialogButtonPressed(View view)
    {
        Boolean dismissDialog = true;

        if (tanaDialog.mode == 1) // retry app setup or quit
        {
            if (view.getId() == R.id.bDialogButton1)
            {
                dismissDialog = false;
                checkSignUp(false);
            }
            else
            {
                // Cancel on a failed sign-up finishes the activity and then ends the whole
                // process.
                finish();
                System.exit(0);
            }
        }
        else if (tanaDialog.mode == 2) // remove item from favorite
        {
            if (view.getId() == R.id.bDialogButton1)
            {
                dismissDialog = false;
                processRemoveFavorite();
            }
        }
        else if (tanaDialog.mode == 3) // Retry validate for favorite
        {
            if (view.getId() == R.id.bDialogButton1)
            {
                dismissDialog = false;
                validatePerformFavorite(false);
            }
        }
        else if (tanaDialog.mode == 4) // Ask yes/no for favorite
        {
            if (view.getId() == R.id.bDialogButton1)
            {
                dismissDialog = false;
                validatePerformFavorite(true);
            }
        }

        if (dismissDialog)
        {
            tanaDialog.dismiss();
        }
    }

    //endregion

    //region ListItem Class
    private class ListItem {
        /**
         * Fields not set by the chosen constructor stay null, because they are Integer or String.
         * colorCode is an int and defaults to 0. type and subType are unboxed when compared with
         * the int constants, and again by the switch statements in onClick.
         */
        public Integer type, subType, itemId, companyCode;
        public String companyDescription, detail1, detail2, text1, text2;
        public int colorCode;

        /**
         * Header row: a type and a title only.
         */
        public ListItem(Integer pType, Integer pSubType, String pText1) {
            type = pType;
            subType = pSubType;
            text1 = pText1;
        }
        /**
         * Main option row with a title and a subtitle.
         */
        public ListItem(Integer pType, Integer pSubType, String pText1, String pText2) {
            type = pType;
            subType = pSubType;
            text1 = pText1;
            text2 = pText2;
        }
        /**
         * Top up favorite: server id plus two texts.
         */
        public ListItem(Integer pType, Integer pSubType, Integer pItemId, String pText1, String pText2) {
            type = pType;
            subType = pSubType;
            itemId = pItemId;
            text1 = pText1;
            text2 = pText2;
        }
        /**
         * Bill pay favorite, carrying the company and details that loadFavoriteBillPay packs into
         * a FavoriteItem.
         */
        public ListItem(Integer pType, Integer pSubType, Integer pItemId, Integer pCompanyCode, String pCompanyDescription, String pDetail1, String pDetail2, String pText1, String pText2) {
            type = pType;
            subType = pSubType;
            itemId = pItemId;
            companyCode = pCompanyCode;
            companyDescription = pCompanyDescription;
            detail1 = pDetail1;
            detail2 = pDetail2;
            text1 = pText1;
            text2 = pText2;
        }
        /**
         * Incomplete order. pSubType carries the server recordtype, and pColorCode the status
         * color code.
         */
        public ListItem(Integer pType, Integer pSubType, Integer pItemId, String pText1, String pText2, Integer pColorCode) {
            type = pType;
            subType = pSubType;
            itemId = pItemId;
            text1 = pText1;
            text2 = pText2;
            colorCode = pColorCode;
        }
    }

    //endregion

    //region Recycler View Adapter

    private class RecycleViewHolder {
        /**
         * Holds the views of one row. Only the fields present in that row's layout are filled and
         * the rest stay null, so onBindViewHolder touches only the fields that match the row's
         * type.
         */
        public RelativeLayout rTextRow;
        public LinearLayout rFavoriteRow;
        public RelativeLayout rOptionRow;

        public TextView tText1;
        public TextView tText2;

        public ImageView iImage;
        public ImageView iRemove;
    }

    /**
     * Shows the menu list with one layout per row type. Positions stored as view tags while
     * binding let the shared click handler in MyViewHolder find the item again.
     */
    public class MyRecycleAdapter extends RecyclerView.Adapter<MyRecycleAdapter.MyViewHolder> {
        private List<ListItem> rowItems;

        @Override
        public int getItemViewType(int position) {
            // Returns the row's type constant as the view type, which onCreateViewHolder uses to
            // choose a layout.
            return listItems.get(position).type;
        }

        public MyRecycleAdapter(List<ListItem> rowItems) {
            this.rowItems = rowItems;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            // Incomplete orders share the option layout, so their clicks arrive on rOptionRow, and
            // onClick tells them apart from main options by type.
            if (viewType == TYPE_MAIN_MENU) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.small_text_row, parent, false);
            } else if (viewType == TYPE_MAIN_OPTION) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_option_row, parent, false);
            } else if (viewType == TYPE_FAVORITE) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_favorite_row, parent, false);
            } else if (viewType == TYPE_INCOMPLETE_TRANSACTION) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_option_row, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_row, parent, false);
            }

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ListItem listItem = rowItems.get(position);

            if (listItem.type == TYPE_MAIN_MENU)
            {
                // Each clickable root gets its position as a tag on every bind, because recycled
                // holders move between positions.
                holder.holder.rTextRow.setTag(position);
                holder.holder.tText1.setText(listItem.text1);
            }
            else if (listItem.type == TYPE_MAIN_OPTION)
            {
                holder.holder.rOptionRow.setTag(position);
                holder.holder.tText1.setText(listItem.text1);
                holder.holder.tText2.setText(listItem.text2);
                holder.holder.iImage.setImageResource(loadIcon(listItem));

                // Colors are set in every branch because a recycled option view keeps the colors
                // of the row it showed before. Without the else branches, a red chat row could
                // leave a later row red.
                if ((listItem.subType == SUBTYPE_CHAT && !unreadMessage.isEmpty()) || (listItem.subType == SUBTYPE_PROMOTIONS && !promotionMessage.isEmpty()) || (listItem.subType == SUBTYPE_HISTORY && !historyMessage.isEmpty()))
                {
                    holder.holder.tText1.setTextColor(Color.RED);
                    holder.holder.tText2.setTextColor(Color.RED);
                }
                else if (listItem.subType == SUBTYPE_BANK_TRANSFER_DEMO)
                {
                    holder.holder.tText1.setTextColor(getResources().getColor(R.color.colorHighlightMainMenu));
                    holder.holder.tText2.setTextColor(getResources().getColor(R.color.colorHighlightMainMenu));
                }
                else
                {
                    holder.holder.tText1.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    holder.holder.tText2.setTextColor(getResources().getColor(R.color.colorSmallText));
                }

                if (giftCardView == null && listItem.subType == SUBTYPE_GIFT_CARD)
                    giftCardView = holder.itemView;
            }
            else if (listItem.type == TYPE_FAVORITE)
            {
                holder.holder.rFavoriteRow.setTag(position);
                holder.holder.iRemove.setTag(position);
                holder.holder.tText1.setText(listItem.text1);
                holder.holder.tText2.setText(listItem.text2);
                holder.holder.iImage.setImageResource(loadIcon(listItem));
            }
            else if (listItem.type == TYPE_INCOMPLETE_TRANSACTION)
            {
                holder.holder.rOptionRow.setTag(position);
                holder.holder.tText1.setText(listItem.text1);
                holder.holder.tText2.setText(listItem.text2);
                holder.holder.iImage.setImageResource(loadIcon(listItem));

                // The server's colorcode for this order decides how colorStatus styles the status
                // text.
                tanaGlobal.colorStatus(holder.holder.tText2, listItem.colorCode);
            }
        }

        @Override
        public int getItemCount() {
            return rowItems.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public RecycleViewHolder holder = new RecycleViewHolder();

            public MyViewHolder(View v) {
                super(v);

                // The layout is recognised by which root id it contains, and each root found gets
                // this holder as its click listener. A favorite row also makes its remove icon
                // clickable, so one holder can receive clicks from two views.
                if (v.findViewById(R.id.rTextRow) != null)
                {
                    holder.rTextRow = v.findViewById(R.id.rTextRow);
                    holder.tText1 = v.findViewById(R.id.tText1);
                    holder.rTextRow.setOnClickListener(this);
                }

                if (v.findViewById(R.id.rFavoriteRow) != null)
                {
                    holder.rFavoriteRow = v.findViewById(R.id.rFavoriteRow);
                    holder.tText1 = v.findViewById(R.id.tText1);
                    holder.tText2 = v.findViewById(R.id.tText2);
                    holder.iImage = v.findViewById(R.id.iImage);
                    holder.iRemove = v.findViewById(R.id.iRemove);

                    holder.rFavoriteRow.setOnClickListener(this);
                    holder.iRemove.setOnClickListener(this);
                }

                if (v.findViewById(R.id.rOptionRow) != null)
                {
                    holder.rOptionRow = v.findViewById(R.id.rOptionRow);
                    holder.tText1 = v.findViewById(R.id.tText1);
                    holder.tText2 = v.findViewById(R.id.tText2);
                    holder.iImage = v.findViewById(R.id.iImage);
                    holder.rOptionRow.setOnClickListener(this);
                }
            }

            @Override
            public void onClick(View v) {
                Integer pos = null;

                // The tag holds the position of the row in the list
                if (v.getTag() != null)
                    pos = Integer.valueOf(v.getTag().toString());

                // listItems is the same list object the current adapter wraps, since
                // loadMenuResult builds a new adapter for every new list.
                ListItem listItem = listItems.get(pos);

                // Dispatch goes first by the clicked view's id, then by type and subtype. A click
                // on a header row matches no branch and does nothing.
                if (v.getId() == R.id.rOptionRow)
                {
                    if (listItem.type == TYPE_MAIN_OPTION)
                    {
                        Intent intent;

                        // Settings, promotions and the two web pages are started for a result with
                        // request code 0. This class does not override onActivityResult, and the
                        // menu refreshes through onResume when the user returns.
                        switch (listItem.subType) {
                            case SUBTYPE_TOP_UP:
                                intent = new Intent(MainMenu.this, PerformTopUp.class);
                                startActivity(intent);
                                break;
                            case SUBTYPE_BILL_PAY:
                                intent = new Intent(MainMenu.this, PerformBillPay.class);
                                startActivity(intent);
                                break;
                            case SUBTYPE_HISTORY:
                                intent = new Intent(MainMenu.this, History.class);
                                startActivity(intent);
                                break;
                            case SUBTYPE_CHAT:
                                intent = new Intent(MainMenu.this, Messages.class);
                                startActivity(intent);
                                break;
                            case SUBTYPE_ABOUT_US:
                                intent = new Intent(MainMenu.this, EcbWebView.class);
                                intent.putExtra("url", "https://www.acmetopup.example");
                                intent.putExtra("webmode", 1);
                                startActivityForResult(intent, 0);
                                break;
                            case SUBTYPE_TOP_UP_FEES:
                                intent = new Intent(MainMenu.this, EcbWebView.class);
                                intent.putExtra("url", "https://www.acmetopup.example/fees.html");
                                intent.putExtra("webmode", 2);
                                startActivityForResult(intent, 0);
                                break;
                            case SUBTYPE_SETTINGS:
                                intent = new Intent(MainMenu.this, Settings.class);
                                startActivityForResult(intent, 0);
                                break;
                            case SUBTYPE_PROMOTIONS:
                                intent = new Intent(MainMenu.this, Promotions.class);
                                intent.putExtra("showcompany", 0);
                                startActivityForResult(intent, 0);
                                break;
                            case SUBTYPE_SHARE_APP:
                                shareApp();
                                break;
                            case SUBTYPE_BANK_TRANSFER_DEMO:
                                showVideo();
                                break;
                            case SUBTYPE_RATE_APP:
                                rateApp();
                                break;
                            case SUBTYPE_GIFT_CARD:
                                intent = new Intent(MainMenu.this, PurchaseGiftCard.class);
                                startActivity(intent);
                                break;
                        }
                    }
                    else if (listItem.type == TYPE_INCOMPLETE_TRANSACTION)
                    {
                        Intent intent = null;

                        // The subtype of an incomplete order is the server's recordtype, not a
                        // SUBTYPE_ constant. Record type 3 opens ValidationBankTransfer, and every
                        // other type opens TransactionDetail with that type. All of them pass the
                        // item id.
                        switch (listItem.subType) {
                            case 1:
                                intent = new Intent(MainMenu.this, TransactionDetail.class);
                                intent.putExtra("type", listItem.subType);
                                break;
                            case 3:
                                intent = new Intent(MainMenu.this, ValidationBankTransfer.class);
                                intent.putExtra("fromtype", 2);
                                break;
                            case 4:
                            default:
                                intent = new Intent(MainMenu.this, TransactionDetail.class);
                                intent.putExtra("type", listItem.subType);
                                break;
                        }

                        intent.putExtra("id", listItem.itemId);
                        startActivity(intent);
                    }
                }
                else if (v.getId() == R.id.rFavoriteRow)
                {
                    if (listItem.type == TYPE_FAVORITE)
                    {
                        // A top up favorite goes through the confirm and validate flow. A bill pay
                        // favorite opens the bill pay screen at once.
                        switch (listItem.subType) {
                            case SUBTYPE_TOP_UP:
                                inProcessListItem = listItem;
                                askYesNoForFavorite();
                                break;
                            case SUBTYPE_BILL_PAY:
                                inProcessListItem = listItem;
                                loadFavoriteBillPay();
                                break;
                        }
                    }
                }
                else if (v.getId() == R.id.iRemove)
                {
                    // If delete button was pressed
                    inProcessListItem = listItem;
                    confirmRemoveFavorite();
                }
            }
        }
    }

    //endregion

    private void shareApp()
    {
        // shareText comes from the global object. When it is empty, the user gets a toast and the
        // event is logged instead of the share sheet opening.
        if (!tanaGlobal.shareText.isEmpty())
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, tanaGlobal.shareText);

            // createChooser shows the app picker each time, even when a default app is set for
            // sharing text.
            Intent shareIntent = Intent.createChooser(sendIntent, "Share via");
            startActivity(shareIntent);
        }
        else
        {
            Toast.makeText(getApplicationContext(), "The share feature is not available right now. Please try again later.", Toast.LENGTH_SHORT).show();
            tanaGlobal.sendLogMessage(15, "cannot show share app options");
        }
    }

    private void rateApp()
    {
        tanaGlobal.sendLogMessage(35, "start rate app process");

        // The in-app review takes two steps: requestReviewFlow fetches a ReviewInfo, and
        // launchReviewFlow needs that object to show the review.
        ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user reviewed or not, or even whether the review dialog was shown. Thus, no matter the result, we continue our app flow.
                    tanaGlobal.sendLogMessage(36, "rate app process complete");
                });
            } else {
                // The review flow could not be requested, so open the store page instead
                String appPackageName = getPackageName();

                // Try the market URI first, then fall back to the Play Store web URL
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    tanaGlobal.sendLogMessage(37, "rate app process through market uri");
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    tanaGlobal.sendLogMessage(38, "rate app process through play store url");
                }
            }
        });
    }

    private void showVideo()
    {
        // The demo URL comes from the last successful menu load. ACTION_VIEW hands it to whichever
        // installed app handles that URI.
        if (!bankTransferVideo.isEmpty())
        {
            tanaGlobal.sendLogMessage(11, "showing bank transfer demo");

            Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(bankTransferVideo));
            startActivity(intent);
        }
        else
        {
            tanaGlobal.sendLogMessage(12, "cannot show bank transfer demo");
            Toast.makeText(getApplicationContext(), "The demo is not available right now. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }


    // Save main menu item types
    private final int TYPE_MAIN_MENU = 1;
    /**
     * These values also serve as RecyclerView view types, so they must stay distinct.
     * TYPE_MAIN_MENU marks header rows.
     */
    private final int TYPE_MAIN_OPTION = 2;
    private final int TYPE_FAVORITE = 4;
    private final int TYPE_INCOMPLETE_TRANSACTION = 5;

    // Main menu item subtypes
    private final int SUBTYPE_NO_SUBTYPE_NEEDED = 0;
    /**
     * Main options and favorites share TOP_UP and BILL_PAY, and onClick and loadIcon tell them
     * apart by type. Incomplete orders put the server's record type in subType instead of one of
     * these constants.
     */
    private final int SUBTYPE_TOP_UP = 1;
    private final int SUBTYPE_BILL_PAY = 2;
    private final int SUBTYPE_HISTORY = 3;
    private final int SUBTYPE_CHAT = 4;
    private final int SUBTYPE_SHARE_APP = 5;
    private final int SUBTYPE_ABOUT_US = 6;
    private final int SUBTYPE_TOP_UP_FEES = 7;
    private final int SUBTYPE_SETTINGS = 8;
    private final int SUBTYPE_PROMOTIONS = 9;
    private final int SUBTYPE_BANK_TRANSFER_DEMO = 10;
    private final int SUBTYPE_RATE_APP = 11;
    private final int SUBTYPE_GIFT_CARD = 12;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // No request code is checked here. The permission result is only passed to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
