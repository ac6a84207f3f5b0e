/*
 * Loads the user's favorites from the server on a background thread and lists them in a
 * RecyclerView, then gives the caller either one picked favorite or a checked selection through
 * the activity result. The intent extra "type" drives both the request and the behavior: with 2,
 * tapping a row returns that item; otherwise checkboxes mark items and the Edit and Cart handlers
 * return them with an action code. The worker writes listItems, hasData and the httpResult fields,
 * then posts loadFavoritesResult to the UI thread to read them. selectedItems is rebuilt from
 * listItems before each return.
 */
package com.zallerex.ecreditbelize;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseFromFavorite extends AppCompatActivity {

    TanaGlobal tanaGlobal;
    Integer type;
    TanaProcessDialog tanaDialog = new TanaProcessDialog();
    /**
     * Written by the worker thread and read on the UI thread by loadFavoritesResult; true means
     * the request came back with status 1, even if no favorites array came with it.
     */
    Boolean httpResult;
    String httpResultDescr;
    MyRecycleAdapter rAdapter;
    /**
     * Rows parsed by the worker; onClick indexes this list by the row tag, so it must be the same
     * list the adapter shows.
     */
    ArrayList<FavoriteItem> listItems = new ArrayList<FavoriteItem>();
    ArrayList<FavoriteItem> selectedItems = new ArrayList<FavoriteItem>();
    /**
     * Set true once any array element is parsed; loadFavoritesResult uses it to choose between
     * showing the rows and the no-favorites message.
     */
    Boolean hasData = false;

    RecyclerView rView;
    Button bRetry;
    ProgressBar pLoading;
    TextView tMessage;
    LinearLayout buttonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tanaGlobal = (TanaGlobal)getApplicationContext();
        tanaGlobal.initGlobalVars();
        setContentView(R.layout.activity_choose_from_favorite);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        buttonLayout = findViewById(R.id.lButtonLayout);
        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);
        rView = findViewById(R.id.rView);

        rView.setHasFixedSize(false);
        rView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rView.setLayoutManager(layoutManager);

        // 0 when the caller passes no type; it is sent as the request parameter, and any value
        // other than 1 builds items with the eight-argument FavoriteItem constructor.
        type = getIntent().getIntExtra("type", 0);
        loadFavorites();
    }

    //non-activity methods
    private void loadFavorites() {
        // A fresh empty list and adapter clear rows from an earlier load, so a retry never shows
        // stale rows. The worker fills listItems, which no adapter shows until
        // loadFavoritesResult.
        listItems = new ArrayList<FavoriteItem>();
        rAdapter = new MyRecycleAdapter(new ArrayList<FavoriteItem>());
        rView.setAdapter(rAdapter);
        rAdapter.notifyDataSetChanged();

        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                Uri.Builder xParams = new Uri.Builder().appendQueryParameter("type", type.toString());
                TanaHTTPRequest tanaHTTPRequest = tanaGlobal.sendHTTPRequest("load-favorites", xParams, "load your favorites");

                // Status 1 counts as success; if favoritearray is absent the result stays
                // successful with no rows, which the screen shows as having no favorites.
                if (tanaHTTPRequest.status == 1) {
                    httpResult = true;

                    if (tanaHTTPRequest.validJsonValue("favoritearray")) {
                        // success
                        try {
                            JSONArray jsonArray = new JSONArray(tanaHTTPRequest.jsonData.getString("favoritearray"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                hasData = true;
                                JSONObject favorite = jsonArray.getJSONObject(i);
                                FavoriteItem favoriteItem;

                                // Type 1 rows carry phone number and amount; other types carry
                                // company code, description and two detail strings.
                                if (type == 1) {
                                    favoriteItem = new FavoriteItem(favorite.optInt("favoriteid"), favorite.optString("text1"), favorite.optString("text2"), favorite.optInt("phonenumber"), favorite.optInt("amount"), favorite.optString("description"));
                                } else {
                                    favoriteItem = new FavoriteItem(favorite.optInt("favoriteid"), favorite.optInt("companycode"), favorite.optString("companydescription"), favorite.optString("detail1"), favorite.optString("detail2"), favorite.optString("description"), favorite.optString("text1"), favorite.optString("text2"));
                                }

                                listItems.add(favoriteItem);
                            }
                        } catch(JSONException e) {
                            // Rows added before the failing element stay in listItems, but
                            // httpResult false makes loadFavoritesResult show this error and the
                            // Retry button instead of the list.
                            httpResult = false;
                            httpResultDescr = "Our server encountered an error when trying to load your favorites. Error code 1. Please try again.";
                        }
                    }
                } else {
                    httpResultDescr = tanaHTTPRequest.errormessage;
                }

                // Views may only be touched on the UI thread, so the result handling is posted
                // there after every shared field has been written.
                runOnUiThread(new Runnable() { public void run() { loadFavoritesResult(); } });
            }
        });

        thread.start();
    }

    private void loadFavoritesResult() {
        if (httpResult) {
            if (hasData) {
                // Type 2 returns a favorite on a single tap, so the Edit and Cart buttons are
                // hidden.
                if (type == 2) { buttonLayout.setVisibility(View.GONE); } else { buttonLayout.setVisibility(View.VISIBLE); }

                tMessage.setVisibility(View.GONE);
                pLoading.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);
                rView.setVisibility(View.VISIBLE);

                // listItems is bound only now, so the position tags set in onBindViewHolder index
                // the same list that onClick reads.
                rAdapter = new MyRecycleAdapter(listItems);
                rView.setAdapter(rAdapter);
                rAdapter.notifyDataSetChanged();
            } else {
                bRetry.setVisibility(View.INVISIBLE);
                pLoading.setVisibility(View.GONE);
                tMessage.setText("You do not have any favorites.");
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorNormal)));
                tMessage.setVisibility(View.VISIBLE);
            }

            tanaDialog.dismiss();
        } else {
            tMessage.setText(httpResultDescr);
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);
            bRetry.setVisibility(View.VISIBLE);
            pLoading.setVisibility(View.INVISIBLE);
        }
    }

    public class MyRecycleAdapter extends RecyclerView.Adapter<MyRecycleAdapter.MyViewHolder> {
        private List<FavoriteItem> items;

        /**
         * The row and its checkbox share this listener; onClick tells them apart by view id.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public RecycleViewHolder holder;

            public MyViewHolder(View view) {
                super(view);

                holder = new RecycleViewHolder();
                holder.rChooseFavoriteRow = view.findViewById(R.id.rChooseFavoriteRow);
                holder.cText1 = view.findViewById(R.id.cText1);
                holder.tText2 = view.findViewById(R.id.tText2);
                holder.rChooseFavoriteRow.setOnClickListener(this);
                holder.cText1.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Tags hold the adapter position set in onBindViewHolder; a view that has none is
                // ignored. Example: tapping the third row reads tag "2" and picks
                // listItems.get(2).
                if (view.getTag() == null) { return; }
                Integer myDataPos = Integer.valueOf(view.getTag().toString());
                FavoriteItem myFavoriteItem = listItems.get(myDataPos);

                // In pick mode the tapped item goes back as the Serializable extra favoriteitem
                // and the screen closes, whether the row or the checkbox was tapped.
                if (type == 2) {
                    Intent intent = new Intent();
                    intent.putExtra("favoriteitem", myFavoriteItem);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Otherwise only the checkbox changes state; a tap elsewhere on the row does
                    // nothing. The checked state is stored on the item so a recycled row is
                    // redrawn correctly and loadSelectedArray can find it.
                    if (view.getId() == R.id.cText1) {
                        CheckBox checkBox = (CheckBox) view;
                        myFavoriteItem.hasBeenSelected = checkBox.isChecked();
                        listItems.set(myDataPos, myFavoriteItem);
                    }
                }
            }
        }

        private class RecycleViewHolder  {
            public RelativeLayout rChooseFavoriteRow;
            public CheckBox cText1;
            public TextView tText2;
        }

        public MyRecycleAdapter(List<FavoriteItem> xItems) {
            items = xItems;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_favorite_row, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            FavoriteItem favoriteItem = items.get(position);
            // Restores the checked state from the item, since recycled views keep whatever state
            // their previous row had.
            holder.holder.cText1.setChecked(favoriteItem.hasBeenSelected);
            holder.holder.cText1.setText(favoriteItem.text1);

            // optString gives an empty string for a missing key, so an absent text2 hides the
            // second line.
            if (favoriteItem.text2.isEmpty()) {
                holder.holder.tText2.setVisibility(View.GONE);
            } else {
                holder.holder.tText2.setText(favoriteItem.text2);
                holder.holder.tText2.setVisibility(View.VISIBLE);
            }

            // Both clickable views get the position so onClick can find the item from either one.
            holder.holder.rChooseFavoriteRow.setTag(position);
            holder.holder.cText1.setTag(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public void onRetryPressed(View view) { loadFavorites(); }

    public void onEditPressed(View view) {
        loadSelectedArray();

        // Edit needs exactly one checked item: none or several show an error dialog, one returns
        // action 1.
        if (selectedItems.size() == 0) {
            showError("You have not selected any favorite.");
        } else {
            if (selectedItems.size() > 1) {
                showError("You can only select one favorite to edit.");
            } else {
                unloadScreen(1);
            }
        }
    }

    public void onCartPressed(View view) {
        loadSelectedArray();

        // Cart accepts one or more checked items and returns them all with action 2.
        if (selectedItems.size() == 0) {
            showError("You have not selected any favorite.");
        } else {
            unloadScreen(2);
        }
    }

    /**
     * action tells the caller which button was used; selectedItems goes in as a Serializable
     * ArrayList of FavoriteItem.
     */
    private void unloadScreen(int action) {
        Intent intent = new Intent();
        intent.putExtra("action", action);
        intent.putExtra("favoriteitems", selectedItems);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void showError(String xError) {
        tanaDialog.initFirst(this, this.getLayoutInflater(), true);
        tanaDialog.setControls(1, xError, 3, "Ok", "");
    }

    private void loadSelectedArray() {
        // Rebuilt on each call so items unchecked since an earlier press are dropped; order
        // follows listItems.
        selectedItems = new ArrayList<FavoriteItem>();

        for(int i = 0; i < listItems.size(); i++) {
            if (listItems.get(i).hasBeenSelected) {
                selectedItems.add(listItems.get(i));
            }
        }
    }

    /**
     * Dismisses whichever dialog is open, including the error dialog from showError.
     */
    public void onDialogButtonPressed(View view) {
        tanaDialog.dismiss();
    }
}
