package com.zallerex.ecreditbelize;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends AppCompatActivity
{
    /**
     * One dialog instance is reused. It shows progress for later pages and errors, and carries the
     * mode that onDialogButtonPressed reads.
     */
    TanaProcessDialog tanaDialog = new TanaProcessDialog();
    TanaGlobal tanaGlobal;

    RecyclerView rView;
    MyRecycleAdapter rAdapter;
    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;

    String searchTerm = "";
    ArrayList<ListItem> listItems = new ArrayList<>();
    Boolean httpResult;
    String httpResultDescr;
    /**
     * A pointer of 0 means the first page. After each successful load it holds the value the
     * server returned, which is sent back to fetch the next page.
     */
    Integer pointer = 0, moreRecords = 0;
    Boolean hasData = false;
    /**
     * These footer rows are matched by reference with equals, since ListItem does not override it.
     * Only these two instances count as the load-more and no-more rows.
     */
    ListItem lLoadMore = new ListItem(2), lLoadNoMore = new ListItem(3);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Initialize top level components
        super.onCreate(savedInstanceState);
        tanaGlobal = ((TanaGlobal) getApplicationContext());
        tanaGlobal.initGlobalVars();
        setContentView(R.layout.activity_history);

        // Initialize tool bar
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Init the remaining vars
        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);

        // Set up recyclerview
        rView = findViewById(R.id.rView);
        rView.setHasFixedSize(false);
        RecyclerView.ItemDecoration divider = new SimpleDividerItemDecoration(this);
        rView.addItemDecoration(divider);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rView.setLayoutManager(llm);
        rView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                tanaGlobal.hideKeyboard(v, getApplicationContext());
                return false;
            }
        });

        // Perform all actions
        initAndLoadHistory(true);
    }

    /**
     * Starts over from the first page. It clears paging state and builds a new list and adapter,
     * so rows from an earlier search never mix with new ones.
     */
    private void initAndLoadHistory(Boolean resetSearch)
    {
        // Init vars
        httpResult = false;
        httpResultDescr = "";
        pointer = 0;
        moreRecords = 0;
        hasData = false;

        // Reset search box if required
        if(resetSearch)
        {
            // Close search box if it was opened
            if(! searchTerm.isEmpty())
            {
                // The search view is only looked up when a term was set. The box is then collapsed
                // so its text matches the cleared term.
                SearchView svSearch = findViewById(R.id.action_search);
                svSearch.setQuery("", false);
                svSearch.setIconified(true);
            }

            // Reset search term
            searchTerm = "";
        }

        // Init listview and load first set of history records
        rView.setVisibility(View.INVISIBLE);
        listItems = new ArrayList<>();
        rAdapter = new MyRecycleAdapter(listItems);
        rView.setAdapter(rAdapter);
        rAdapter.notifyDataSetChanged();
        loadHistory(true);
    }

    /**
     * On the first page, progress shows inline in the layout. Later pages show it in the dialog.
     * newLoad is false on a dialog retry, so the dialog already on screen is reused rather than
     * set up again.
     */
    private void loadHistory(Boolean newLoad)
    {
        // Show process dialog or show loading on listview
        if(pointer == 0)
        {
            bRetry.setVisibility(View.INVISIBLE);
            tMessage.setVisibility(View.INVISIBLE);
            pLoading.setVisibility(View.VISIBLE);
        }
        else
        {
            if(newLoad)
                tanaDialog.initFirst(this, getLayoutInflater(), false);
            tanaDialog.initSecond("Loading...");
        }

        // A new search replaces listItems. A load still running for the list it replaced is then
        // dropped, so its rows never mix with the new search.
        final ArrayList<ListItem> loadItems = listItems;

        // Create new thread
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Add arguments, send HTTP request and get reply
                Uri.Builder uri = new Uri.Builder()
                        .appendQueryParameter("pointer", String.valueOf(pointer))
                        .appendQueryParameter("searchterm", searchTerm);
                final TanaHTTPRequest thr = tanaGlobal.sendHTTPRequest("load-history", uri, "load your history");

                // Move to UI thread, where the list and the paging state are changed
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(loadItems != listItems)
                            return;

                        // Init vars
                        httpResult = false;
                        httpResultDescr = "";

                        if(thr.status == 1)
                        {
                            // Set result
                            httpResult = true;

                            // Parse record array
                            if(thr.validJsonValue("recordarray"))
                            {
                                try
                                {
                                    // Parse records. They are added only once all of them have
                                    // parsed, so a retry never adds a page twice.
                                    ArrayList<ListItem> pageItems = new ArrayList<>();
                                    JSONArray rArray = new JSONArray(thr.jsonData.getString("recordarray"));
                                    for(int i = 0; i < rArray.length(); i++)
                                    {
                                        // Set once any record arrives and cleared only in
                                        // initAndLoadHistory. An empty later page therefore still
                                        // counts as having data.
                                        hasData = true;
                                        JSONObject o = rArray.getJSONObject(i);
                                        ListItem liItem = new ListItem(o.optInt("recordtype"), o.optInt("id"), o.optString("date"), o.optString("detail"),
                                                                       o.optString("amount"), o.optString("status"), o.optInt("colorcode"),
                                                                       o.optString("attentionneeded"));
                                        pageItems.add(liItem);
                                    }
                                    listItems.addAll(pageItems);
                                }
                                catch(JSONException e)
                                {
                                    httpResult = false;
                                    httpResultDescr = "Our server encountered an error when trying to load the history. Error code 1. Please try again.";
                                }
                            }

                            // Parse values. A page that failed to parse keeps the pointer, so a
                            // retry asks for the same page.
                            if(httpResult)
                            {
                                pointer = thr.parseJsonInt("pointer");
                                moreRecords = thr.parseJsonInt("morerecords");
                            }
                        }
                        else
                            httpResultDescr = thr.errormessage;

                        // Handle result
                        loadHistoryResult();
                    }
                });
            }
        }).start();
    }

    private void loadHistoryResult()
    {
        // Add records if successful
        if(httpResult)
        {
            if(hasData)
            {
                // Hide all describing views and show history list
                tMessage.setVisibility(View.GONE);
                pLoading.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);
                rView.setVisibility(View.VISIBLE);

                // Add "Tap to load more" if more records available
                listItems.remove(lLoadMore);
                if(moreRecords == 1)
                    listItems.add(lLoadMore);
                else
                    listItems.add(lLoadNoMore);
                rAdapter.notifyDataSetChanged();
                // Closes the progress dialog used for later pages. On the first page this is
                // harmless.
                tanaDialog.dismiss();
            }
            else
            {
                // Just show normal message if no search term used, else a search no hits msg
                if(searchTerm.isEmpty())
                {
                    tanaDialog.initFirst(this, getLayoutInflater(), false);
                    // Mode 3 is the message mode. Pressing its button finishes the activity, so an
                    // empty history closes this screen.
                    tanaDialog.setControls(3, "You do not have any transaction history", 1, "Ok", "");
                    bRetry.setVisibility(View.INVISIBLE);
                    pLoading.setVisibility(View.GONE);
                }
                else
                {
                    // A search with no hits keeps the screen open with an inline message. Back or
                    // home then clears the search.
                    tMessage.setText("There are no orders matching " + searchTerm + ".");
                    tMessage.setVisibility(View.VISIBLE);
                    pLoading.setVisibility(View.INVISIBLE);
                    tMessage.setTextColor(Color.BLACK);
                }
            }
        }
        else
        {
            // A failed first page shows the error inline with the retry button. A failed later
            // page keeps the loaded rows and offers Retry/Cancel in the dialog.
            if(pointer == 0)
            {
                tMessage.setText(httpResultDescr);
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                tMessage.setVisibility(View.VISIBLE);
                bRetry.setVisibility(View.VISIBLE);
                pLoading.setVisibility(View.INVISIBLE);
            }
            else
                tanaDialog.setControls(2, httpResultDescr, 3, "Retry", "Cancel");
        }
    }

    /**
     * The retry button is only shown when the first page failed. The pointer is then still 0, so
     * the inline spinner is used.
     */
    public void onRetryPressed(View v) /* MUST be public, otherwise it will crash! */
    {
        // Get first set of records
        loadHistory(true);
    }

    /**
     * type 1 is a history record, 2 the load-more footer and 3 the no-more footer. The same value
     * is used as the RecyclerView view type.
     */
    private class ListItem
    {
        public int type;
        public int recordType;
        public int id;
        public String date;
        public String detail;
        public String amount;
        public String status;
        public int colorCode;
        public String attentionNeeded;

        // Constructor for data item
        public ListItem(Integer recordType, Integer id, String date, String detail, String amount, String status, Integer colorCode, String attentionNeeded)
        {
            type = 1;
            this.recordType = recordType;
            this.id = id;
            this.date = date;
            this.detail = detail;
            this.amount = amount;
            this.status = status;
            this.colorCode = colorCode;
            this.attentionNeeded = attentionNeeded;
        }

        // Constructor for message
        public ListItem(int type)
        {
            this.type = type;
        }
    }

    public class MyRecycleAdapter extends RecyclerView.Adapter<MyRecycleAdapter.MyViewHolder>
    {
        private List<ListItem> rowItems;

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public RecycleViewHolder holder = new RecycleViewHolder();

            // Constructor
            public MyViewHolder(View view)
            {
                super(view);

                // Text row
                if(view.findViewById(R.id.rTextRow) != null)
                {
                    holder.rTextRow = view.findViewById(R.id.rTextRow);
                    holder.tText = view.findViewById(R.id.tText1);
                    holder.rTextRow.setOnClickListener(this);
                }

                // History type of row
                if(view.findViewById(R.id.rHistoryRow) != null)
                {
                    holder.rHistoryRow = view.findViewById(R.id.rHistoryRow);
                    holder.tDetail = view.findViewById(R.id.tDetail);
                    holder.tAmount = view.findViewById(R.id.tAmount);
                    holder.tAttentionNeeded = view.findViewById(R.id.tAttentionNeeded);
                    holder.tStatus = view.findViewById(R.id.tStatus);
                    holder.tDate = view.findViewById(R.id.tDate);
                    holder.rHistoryRow.setOnClickListener(this);
                }
            }

            @Override
            public void onClick(View v)
            {
                // Try to get tag
                int tagID;
                // The tag is the row's adapter position, set in onBindViewHolder. A view that was
                // never bound has no tag and is ignored.
                if(v.getTag() == null)
                    return;
                else
                    tagID = Integer.valueOf(v.getTag().toString());

                // Check if load more is clicked, otherwise open record
                ListItem rec = listItems.get(tagID);
                if(rec.equals(lLoadMore))
                {
                    // Load more history records
                    loadHistory(true);
                }
                else if(! rec.equals(lLoadNoMore))
                {
                    // Show either the general transaction details view or a specific view for bank transfers
                    Intent inOpen;
                    // Record type 3 opens the bank transfer view with fromtype 2. All other types
                    // go to the generic detail view, which receives the type.
                    if(rec.recordType == 3)
                    {
                        // Use style of bank transfer validation view
                        inOpen = new Intent(History.this, ValidationBankTransfer.class);
                        inOpen.putExtra("fromtype", 2);
                    }
                    else
                    {
                        // Open generic transaction detail view
                        inOpen = new Intent(History.this, TransactionDetail.class);
                        inOpen.putExtra("type", rec.recordType);
                    }

                    // Pass on cross reference id and open
                    inOpen.putExtra("id", rec.id);
                    startActivity(inOpen);
                }
            }
        }

        public MyRecycleAdapter(List<ListItem> listItems)
        {
            rowItems = listItems;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Return the record type as viewtype so specific views and holders can be used
            return listItems.get(position).type;
        }

        @Override
        public MyRecycleAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Create a new view.
            View row;
            // An unknown type falls back to the text row. onBindViewHolder sets nothing on it, so
            // it stays blank.
            if(viewType == 1)
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_row, parent, false);
            else if(viewType == 2)
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_row, parent, false);
            else if(viewType == 3)
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.small_text_row, parent, false);
            else
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_row, parent, false);

            return new MyViewHolder(row);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position)
        {
            // Set values
            ListItem listItem = rowItems.get(position);
            if(listItem.type == 1)
            {
                // Set details
                holder.holder.rHistoryRow.setTag(position);
                holder.holder.tDetail.setText(listItem.detail);
                holder.holder.tAmount.setText(listItem.amount);
                holder.holder.tStatus.setText(listItem.status);
                holder.holder.tDate.setText(listItem.date);

                // Show or hide attention needed subtext
                if(listItem.attentionNeeded.isEmpty())
                {
                    holder.holder.tAttentionNeeded.setVisibility(View.GONE);
                }
                else
                {
                    holder.holder.tAttentionNeeded.setVisibility(View.VISIBLE);
                    holder.holder.tAttentionNeeded.setText(listItem.attentionNeeded);
                }

                // To color or not to color...
                tanaGlobal.colorStatus(holder.holder.tStatus, listItem.colorCode);
            }
            else if(listItem.type == 2)
            {
                // Set details
                holder.holder.rTextRow.setTag(position);
                holder.holder.tText.setText("Tap to load more transactions");
            }
            else if(listItem.type == 3)
            {
                // Set details
                holder.holder.rTextRow.setTag(position);
                holder.holder.tText.setText("There are no more earlier transactions");
            }
        }

        @Override
        public int getItemCount()
        {
            return rowItems.size();
        }

        private class RecycleViewHolder
        {
            // For text row
            public RelativeLayout rTextRow;
            public TextView tText;

            // For history row
            public LinearLayout rHistoryRow;
            public TextView tDetail, tAmount, tStatus, tDate;
            public TextView tAttentionNeeded;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history, menu);

        // Set up search box
        SearchView svSearchName = (SearchView) menu.findItem(R.id.action_search).getActionView();
        svSearchName.setQueryHint("Search for an order...");
        svSearchName.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Set new search term and reset all vars and record list view
                searchTerm = query;
                // false keeps the search box open and the term kept, so home/back can later clear
                // the search.
                initAndLoadHistory(false);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home button pressed
        if(item.getItemId() == android.R.id.home)
        {
            // Just return false and close the activity, unless a search term was used, then clear
            if(searchTerm.isEmpty())
                return false;
            else
            {
                // Reset search box
                initAndLoadHistory(true);
                return true;
            }
        }

        // Pass on processing
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Close the activity, unless a search term was used, then clear
        if(searchTerm.isEmpty())
            super.onBackPressed();
        else
        {
            // Reset search box
            initAndLoadHistory(true);
        }
    }

    /**
     * In error mode (2), Retry keeps the dialog open and reloads the same page into it, while the
     * other button only dismisses. In message mode (3), any button closes the activity.
     */
    public void onDialogButtonPressed(View v)
    {
        Boolean dismissDialog = true;

        // See what was clicked and mode
        if(tanaDialog.mode == 2)
        {
            // Error mode
            if (v.getId() == R.id.bDialogButton1)
            {
                // Retry
                dismissDialog = false;
                loadHistory(false);
            }
        }
        else if(tanaDialog.mode == 3)
        {
            // Message mode
            finish();
        }

        // Dismiss if needed
        if(dismissDialog)
            tanaDialog.dismiss();
    }
}
