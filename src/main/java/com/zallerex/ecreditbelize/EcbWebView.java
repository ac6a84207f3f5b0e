/*
 * Shows the page named by the intent extra url in a WebView, with a loading dialog that closes
 * when the page finishes. The webmode extra sets the title: 1 for About Us, 2 for Fees, and
 * anything else keeps the default. Several paths share the dialog: onPageFinished dismisses it, an
 * SSL error or the 10-second timer can turn it into an error message, and onDialogButtonPressed
 * closes the screen when that error's button is pressed. The back key walks the WebView history
 * before leaving the screen.
 */
package com.zallerex.ecreditbelize;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Timer;
import java.util.TimerTask;

public class EcbWebView extends AppCompatActivity {

    WebView myWebView;
    TanaGlobal tanaGlobal;
    TanaProcessDialog tanaDialog = new TanaProcessDialog();
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.initGlobalVars();
        setContentView(R.layout.activity_ecb_web_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myWebView = findViewById(R.id.webView);

        Intent intent = getIntent();
        int webMode = intent.getIntExtra("webmode", 0);
        if (webMode == 1) { setTitle("About Us"); } else if (webMode == 2) { setTitle("Fees"); }
        String url = intent.getStringExtra("url");

        loadWebView(url);

        // This one-shot check runs after 10000 ms. If the page is still below 100% progress, the
        // loading dialog turns into an error; otherwise the dialog is closed. Closing the screen
        // cancels it.
        MyTimerTask myTimerTask = new MyTimerTask();
        timer = new Timer();
        timer.schedule(myTimerTask, 10000);

        // Runs after the title is set from webmode, so the log shows which page was opened.
        tanaGlobal.sendLogMessage(30, "watching via webview. title is " + getTitle().toString());
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    private class UriWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            tanaDialog.dismiss();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The SslError's text is appended to the message; mode 2 makes the dialog's first
            // button close the screen in onDialogButtonPressed.
            String errorString = "There was an error loading the screen. " + error.toString() + ". Please try again later.";
            tanaDialog.setControls(2, errorString, 3, "Ok", "");
        }
    }

    private void loadWebView(String weblink) {
        tanaDialog.initFirst(this, getLayoutInflater(), true);
        tanaDialog.initSecond("Loading...");

        myWebView.setWebViewClient(new UriWebViewClient());
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Caching is off, so each visit fetches the page from the network.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.getSettings().setSupportMultipleWindows(true);
        myWebView.getSettings().setSupportZoom(false);
        myWebView.getSettings().setBuiltInZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(true);
        myWebView.loadUrl(weblink);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes one page back in the WebView while it has history; only with none left does
        // the default handling leave the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onDialogButtonPressed(View view) {
        // Mode 2 is the error state set by the SSL handler and the timer, so its button closes the
        // screen; in any other mode the press only dismisses the dialog.
        if (tanaDialog.mode == 2) {
            if (view.getId() == R.id.bDialogButton1) { finish(); }
        }

        tanaDialog.dismiss();
    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Timer runs its task on its own thread, so the progress check and the dialog changes
            // are posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (myWebView.getProgress() < 100) {
                        tanaDialog.setControls(2, "There was an error loading the screen. Please check the internet connection and try again later.", 3, "Ok", "");
                    } else {
                        tanaDialog.dismiss();
                    }
                }
            });
        }
    }
}
