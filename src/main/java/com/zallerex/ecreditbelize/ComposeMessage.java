/*
 * Lets the user type a free-text message and send it to the server from the toolbar's send action.
 * Sending checks that the text is not blank, shows a progress dialog, posts the text on a
 * background thread and then, on the UI thread, turns that same dialog into a success or retry
 * prompt. httpResult and httpResultDescr carry the outcome from the worker to loadSubmitResult,
 * and onDialogButtonPressed reads tanaDialog.mode to decide whether a press closes the screen,
 * retries or only closes the dialog.
 */
package com.zallerex.ecreditbelize;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ComposeMessage extends AppCompatActivity {

    TanaGlobal tanaGlobal;

    EditText eText;

    TanaProcessDialog tanaDialog = new TanaProcessDialog();
    Boolean httpResult;
    String httpResultDescr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.initGlobalVars();
        setContentView(R.layout.activity_compose_message);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        eText = findViewById(R.id.eText);

        // A caller passing fromtype 1 gets a hint asking which card to add; any other value keeps
        // the layout's hint.
        if (getIntent().getIntExtra("fromtype", 0) == 1) {
            eText.setHint("Tell us which card you want and then click send on top right hand corner. We will add it for you.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send) { sendMessage(); }
        return super.onOptionsItemSelected(item);
    }

    //non-activity methods
    private void sendMessage() {
        tanaGlobal.hideKeyboard(getCurrentFocus(), this);

        if (validateBasicInput()) {
            submitMessage(true);
        }
    }

    /**
     * loadDialog is false on retry, where the failed dialog is still open and is reused rather
     * than built again.
     */
    private void submitMessage(Boolean loadDialog) {
        if (loadDialog) {
            tanaDialog.initFirst(this, getLayoutInflater(), false);
        }
        tanaDialog.initSecond("Sending...");

        Thread thread = new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                Uri.Builder xParams = new Uri.Builder().appendQueryParameter("messagetext", eText.getText().toString());
                TanaHTTPRequest tanaHTTPRequest = tanaGlobal.sendHTTPRequest("submit-message", xParams, "send this message");

                if (tanaHTTPRequest.status == 1) {
                    httpResult = true;
                    // On success the server's successmessage becomes the dialog text; on failure
                    // the request's own error message does.
                    httpResultDescr = tanaHTTPRequest.parseJsonString("successmessage");
                } else {
                    httpResultDescr = tanaHTTPRequest.errormessage;
                }

                runOnUiThread(new Runnable() { public void run() { loadSubmitResult(); } });
            }
        });

        thread.start();
    }

    public void onDialogButtonPressed(View view) {
        Boolean closeDialog = true;

        // The modes match the first argument given to setControls: 2 after a successful send, 3
        // after a failure, 1 for the blank-input error. Button 1 closes the screen on success and
        // retries on failure, keeping the dialog open.
        if (tanaDialog.mode == 2) {
            if (view.getId() == R.id.bDialogButton1) { finish(); }
        } else if (tanaDialog.mode == 3) {
            if (view.getId() == R.id.bDialogButton1) {
                closeDialog = false;
                submitMessage(false);
            }
        }

        if (closeDialog) { tanaDialog.dismiss(); }
    }

    private void loadSubmitResult() {
        if (httpResult) {
            tanaDialog.setControls(2, httpResultDescr, 2, "Ok", "");
        } else {
            tanaDialog.setControls(3, httpResultDescr, 3, "Retry", "Cancel");
        }
    }

    private Boolean validateBasicInput() {
        // Trimming makes a message of only spaces or newlines count as empty.
        int xLen = eText.getText().toString().trim().length();

        if (xLen == 0) {
            tanaDialog.initFirst(this, this.getLayoutInflater(), true);
            tanaDialog.setControls(1, "No message was entered", 3, "Ok", "");
            return false;
        }

        return true;
    }
}
