package com.zallerex.ecreditbelize;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

// messages
public class Messages extends AppCompatActivity {

    TanaProcessDialog tanaDialog = new TanaProcessDialog();
    TanaGlobal tanaGlobal;

    RecyclerView rView;
    MyRecycleAdapter rAdapter;
    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;

    ArrayList<ListItem> listItems = new ArrayList<ListItem>();
    /**
     * The footer rows are single shared instances, so loadMessagesResult can find and remove them
     * by identity. ListItem does not override equals.
     */
    ListItem lLoadMore = new ListItem(2); //type => 1=message, 2=load more
    ListItem lLoadNoMore = new ListItem(3); //type => 1=message, 2=load more, 3=no more to load

    /**
     * This value is sent to the server as "pointer" and replaced by the value returned after each
     * successful page. Zero means no page has loaded yet, which selects the inline progress and
     * error views instead of the dialog.
     */
    Integer pointer = 0; //pointer is where we are in the list of messages
    Integer moreRecords = 0; //1 means more messages, 0 or otherwise means no more message
    /**
     * Set true by the first record received and cleared only in onResume, so an empty later page
     * still counts as having data.
     */
    Boolean hasData = false; //has data to display

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tanaGlobal = ((TanaGlobal)getApplicationContext());
        tanaGlobal.initGlobalVars();
        setContentView(R.layout.activity_messages);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);

        rView = findViewById(R.id.rView);
        rView.setHasFixedSize(false);
        rView.addItemDecoration(new SimpleDividerItemDecoration(this));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rView.setLayoutManager(layoutManager);
    }

    /**
     * Every resume discards the list and adapter and reloads from the first page, so the history
     * is rebuilt after returning from ComposeMessage.
     */
    public void onResume() {
        super.onResume();

        listItems = new ArrayList<ListItem>();
        rAdapter = new MyRecycleAdapter(listItems);
        rView.setAdapter(rAdapter);
        rAdapter.notifyDataSetChanged();

        pointer = 0;
        moreRecords = 0;
        hasData = false;
        loadMessages(true);
    }

    /**
     * Both fields are written on the UI thread, in the runnable that each load posts, and read
     * right after in loadMessagesResult.
     */
    Boolean httpResult; //result of load the messages process
    String httpResultDescr; //description of result
    private void loadMessages(Boolean showDialog) {
        if(pointer == 0) {
            bRetry.setVisibility(View.INVISIBLE);
            tMessage.setVisibility(View.INVISIBLE);
            pLoading.setVisibility(View.VISIBLE);
        }
        else {
            // showDialog is false when retrying from the dialog's own Retry button. The dialog is
            // then already on screen and only its text is reset.
            if(showDialog) tanaDialog.initFirst(this, getLayoutInflater(), false);
            tanaDialog.initSecond("Loading...");
        }

        // onResume replaces listItems. A load still running for the list it replaced is then
        // dropped, so its messages are not shown twice.
        final ArrayList<ListItem> loadItems = listItems;

        //make HTTP request to fetch the data
        Thread updateThread = new Thread(new Runnable() {
            public void run() {
                // Uses the pointer from the last successful page. A failed request leaves it
                // unchanged, so a retry asks for the same page again.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("pointer", String.valueOf(pointer));
                final TanaHTTPRequest request = tanaGlobal.sendHTTPRequest("load-messages", builder, "load the messages");

                //return to UI thread, where the list and the paging state are changed
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(loadItems != listItems) return;

                        httpResult = false;
                        httpResultDescr = "";

                        if(request.status == 1) {
                            httpResult = true;

                            if(request.validJsonValue("recordarray")) { //check that there is an array of records to display
                                try {
                                    // New records are appended after the existing footer row;
                                    // loadMessagesResult moves the footer back to the end. They
                                    // are added only once all of them have parsed.
                                    ArrayList<ListItem> pageItems = new ArrayList<ListItem>();
                                    JSONArray records = new JSONArray(request.jsonData.getString("recordarray"));
                                    for (int i = 0; i < records.length(); i++) {
                                        hasData = true;
                                        JSONObject record = records.getJSONObject(i);
                                        // optInt gives 0 for a missing type, which inflates a
                                        // text_row that onBindViewHolder leaves empty.
                                        ListItem lItem = new ListItem(record.optInt("type"), record.optString("sentby"), record.optString("date"), record.optString("messagetext"));
                                        pageItems.add(lItem);
                                    }
                                    listItems.addAll(pageItems);
                                } catch(JSONException e) {
                                    httpResult = false;
                                    httpResultDescr = "Our server encountered an error when trying to load the messages. Error code 1. Please try again.";
                                }
                            }

                            // A page that failed to parse keeps the pointer, so a retry asks for it again
                            if(httpResult) {
                                pointer = request.parseJsonInt("pointer"); //new pointer (new position in list)
                                moreRecords = request.parseJsonInt("morerecords"); //1 means more messages, 0 or otherwise means no more messages
                            }
                        }
                        else {
                            httpResultDescr = request.errormessage;
                        }

                        loadMessagesResult();
                    }
                });
            }
        });

        updateThread.start();
    }

    private void loadMessagesResult() {
        if(httpResult) {
            if(hasData) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears notification 300 only once at least one message has been shown.
                notificationManager.cancel(300); //remove notification for possible unread message

                tMessage.setVisibility(View.GONE);
                pLoading.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);
                rView.setVisibility(View.VISIBLE);

                // Removing then re-adding keeps exactly one footer, always last. Once lLoadNoMore
                // is shown there is no load-more row left to tap.
                listItems.remove(lLoadMore);
                if(moreRecords == 1) listItems.add(lLoadMore); //if there are more records, display a load more link
                else listItems.add(lLoadNoMore);

                rAdapter.notifyDataSetChanged();
            }
            else {
                bRetry.setVisibility(View.INVISIBLE);
                pLoading.setVisibility(View.GONE);
                tMessage.setText("You do not have any chat history.\n\nTap the compose icon on the top right hand corner of the screen to send us a message.");
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorNormal)));
                tMessage.setVisibility(View.VISIBLE);
            }
            tanaDialog.dismiss();
        }
        else {
            // First-page failures show inline with the Retry button. Later-page failures go
            // through the dialog, whose first button calls loadMessages(false).
            if(pointer == 0) {
                tMessage.setText(httpResultDescr);
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                tMessage.setVisibility(View.VISIBLE);
                bRetry.setVisibility(View.VISIBLE);
                pLoading.setVisibility(View.INVISIBLE);
            }
            else {
                tanaDialog.setControls(2, httpResultDescr, 3, "Retry", "Cancel");
            }
        }
    }


    //event handler for pressing of "Retry" button shown when there is an error in loading the messages
    public void onRetryPressed(View v) {
        loadMessages(true);
    }

    //used to store information on each item in the list
    private class ListItem {
        public int type; //1=message, 2=load more, 3=no more to load, 5=unread message row
        public String sentBy;
        public String date;
        public String text;

        public ListItem(int type, String sentBy, String date, String text) { //constructor
            this.type = type;
            this.sentBy = sentBy;
            this.date = date;
            this.text = text;
        }

        public ListItem(int type) { //constructor
            this.type = type;
        }
    }

    //Button click for dialog buttons; in retry mode the first button retries loading
    public void onDialogButtonPressed(View v) {
        Boolean dismissDialog = true;
        // Mode 2 is the retry mode set in loadMessagesResult. Retry keeps the dialog open so
        // loadMessages can reuse it; any other button closes it.
        if(tanaDialog.mode == 2) {
            if(v.getId() == R.id.bDialogButton1) { loadMessages(false); dismissDialog = false; }
        }
        if(dismissDialog) tanaDialog.dismiss();
    }

    public class MyRecycleAdapter extends RecyclerView.Adapter<MyRecycleAdapter.MyViewHolder> {

        private List<ListItem> items;

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public RecycleViewHolder holder = new RecycleViewHolder();

            public MyViewHolder(View view) {
                super(view);

                // One holder class serves every row layout. The views present identify the layout,
                // and tText maps to a different id in each one.
                if(view.findViewById(R.id.rTextRow) != null) {
                    holder.rTextRow = view.findViewById(R.id.rTextRow);
                    holder.tText = view.findViewById(R.id.tText1);
                    holder.rTextRow.setOnClickListener(this);
                }
                if(view.findViewById(R.id.rMessageRow) != null) {
                    holder.tSentBy = view.findViewById(R.id.tSentBy);
                    holder.tText = view.findViewById(R.id.tMessageText);
                    holder.tDate = view.findViewById(R.id.tDate);
                }
                if(view.findViewById(R.id.rMessageUnreadRow) != null) {
                    holder.iArrowLeft = view.findViewById(R.id.iArrowLeft);
                    holder.iArrowRight = view.findViewById(R.id.iArrowRight);
                    holder.tText = view.findViewById(R.id.tText);

                }

            }

            // implement setOnClickListener event on item view.
            @Override
            public void onClick(View v) {
                // The tag is the adapter position, set in onBindViewHolder only for type 2 and 3
                // rows.
                Integer position =  (v.getTag() != null) ? Integer.valueOf(v.getTag().toString()) : null;
                if(position == null) return; //rows without a position tag are not clickable items
                // This is an identity comparison with the shared footer, so tapping the no-more
                // row does nothing.
                if(listItems.get(position).equals(lLoadMore)) loadMessages(true);
            }
        }

        public MyRecycleAdapter(List<ListItem> items) {
            this.items = items;
        }

        // Set the view to the ViewHolder
        @Override
        public Messages.MyRecycleAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            // Unknown types fall back to text_row, but onBindViewHolder sets nothing for them.
            if(viewType == 1) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_row, parent, false);
            else if(viewType == 2) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_row, parent, false);
            else if(viewType == 3) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.small_text_row, parent, false);
            else if(viewType == 5) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_unread_row, parent, false);
            else v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_row, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the activity's list, which is the same list this adapter was built with in
            // onResume.
            return listItems.get(position).type;
        }

        // Set the data to the views
        @Override
        public void onBindViewHolder(Messages.MyRecycleAdapter.MyViewHolder holder, int position) {
            ListItem item = items.get(position);
            if(item.type == 1) {
                holder.holder.tText.setText(item.text);
                // Makes web addresses, email addresses, phone numbers and map addresses in the
                // message text clickable.
                Linkify.addLinks(holder.holder.tText, Linkify.ALL);
                holder.holder.tSentBy.setText(item.sentBy);
                holder.holder.tDate.setText(item.date);
            }
            else if(item.type == 2) { //load more record request
                holder.holder.rTextRow.setTag(position);
                holder.holder.tText.setText("Tap to load more messages");
            }
            else if(item.type == 3) { //no more record request
                holder.holder.rTextRow.setTag(position);
                holder.holder.tText.setText("There are no more earlier messages");
            }
            else if(item.type == 5) { //unread message row
                holder.holder.tText.setText(item.text);
            }
        }

        // Return the size of your data set
        @Override
        public int getItemCount() {
            return items.size();
        }

        private class RecycleViewHolder {
            public RelativeLayout rTextRow;
            public TextView tText;
            public TextView tSentBy;
            public TextView tDate;
            public ImageView iArrowLeft;
            public ImageView iArrowRight;
        }

    } //MyRecycleAdapter

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_compose_message) {
            Intent intent = new Intent(this, ComposeMessage.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
