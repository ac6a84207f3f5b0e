/*
 * Holds application-wide state for the app's screens in public fields: user id, server base URL,
 * app version, test-mode flag and PayPal environment. checkInitVars leads to initGlobalVars, which
 * reads the "appData" preferences and build flags. A worker thread then runs updateUser to
 * register or refresh the user and, when refreshDeviceToken is set, updateOsDeviceToken to send
 * the messaging token. Every server call here goes through sendHTTPRequest, which posts form data
 * to serverIp plus an endpoint name and wraps the reply in a TanaHTTPRequest. A failed token
 * upload falls back to hourly WorkManager work named "1", which a later success cancels.
 */
package com.zallerex.ecreditbelize;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.multidex.MultiDexApplication;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class TanaGlobal extends MultiDexApplication {

     /**
      * 0 means no registered user yet. A positive id is stored under "userid" in the "appData"
      * preferences and sent with every request.
      */
     public Integer userId = 0;
     /**
      * Base URL that ends in a slash. sendHTTPRequest appends the endpoint name and ".php" to it.
      */
     public String serverIp;
     public String appVersion;
     public String shareText;
     public boolean inTestMode;
     /**
      * Empty after a successful updateUser. Otherwise it holds the text to show the user.
      */
     public String userRegistrationError;
     /**
      * Only replaced when the server sends a non-empty value, so it stays null until the first
      * such reply.
      */
     public String configClientId;
    /**
     * Written by the probe thread in isInternetConnected and read only after that thread is
     * joined.
     */
    private boolean isInternetConnectedBoolean;
    /**
     * Set when a new user registers or the server asks for it. Cleared once the server accepts the
     * token.
     */
    public boolean refreshDeviceToken;
    public String payPalEnvironment;
/**
 * Gate for initGlobalVars and checkInitVars. The background thread clears it again when
 * registration fails.
 */
public boolean loaded;
    /**
     * Shared by every token-upload thread. Each run overwrites the values left by the previous
     * run.
     */
    private String tokenInFunction = "";
    private String tokenErrorInFunction = "";

    public void onCreate() {
        super.onCreate();
        // Starts false so that the first checkInitVars call runs the whole initialization.
        loaded = false;
    }

    /**
     * Runs initialization once per process, guarded by loaded. A registration that fails clears
     * loaded again, so the next call retries it.
     */
    public void checkInitVars() {
        if (!loaded) {
            performThreadProcessInitVar();
        }
    }

    private void performThreadProcessInitVar() {
        initGlobalVars();

        // Registration and the token upload are network calls, so they run off the caller's
        // thread. Exceptions are reported through sendLogMessage with code 2.
        Thread bgThread = new Thread(new Runnable() {
            public void run() {
                try {
                    updateUser();
                    if (refreshDeviceToken) {
                        updateOsDeviceToken(null);
                    }
                } catch (Exception ex2) {
                    sendLogMessage(2,ex2.getMessage());
                }
                // Clearing loaded makes the next checkInitVars re-read preferences and try
                // registration again, not skip it.
                if (userId == 0) {
                    loaded = false;
                }
            }});
        bgThread.start();
        // A new user must be registered before the app can continue
        if (userId == 0) {
            try{
                // Only new users wait here, so the caller blocks for up to the request timeouts.
                // Returning users go on at once while the update runs behind them. An interrupt
                // ends the wait early, with userId possibly still 0.
                bgThread.join();
            }catch(Exception ex){}
        }
    }

     /**
      * Reads the stored user id, picks the server URL from the debuggable flag and reads
      * versionName. Setting loaded makes later calls do nothing, until a failed registration
      * clears it.
      */
     public void initGlobalVars() {
        if (!loaded) {

            SharedPreferences mSettings;
            mSettings = getApplicationContext().getSharedPreferences("appData", Context.MODE_PRIVATE);
            // The key is checked first, so Crashlytics gets a user id only when one was stored.
            if (mSettings.contains("userid")) {
                userId = mSettings.getInt("userid", 0);
                FirebaseCrashlytics.getInstance().setUserId(userId.toString());
            }

            // Debuggable builds use the development server, test mode and the PayPal sandbox.
            // Release builds use production.
            if (inDebugMode()) {
                serverIp = "https://dev.server.example/";
                inTestMode = true;
                payPalEnvironment = PaymentActivity.ENVIRONMENT_SANDBOX;
            } else {
                serverIp = "https://server.example/";
                inTestMode = false;
                payPalEnvironment = PaymentActivity.ENVIRONMENT_PRODUCTION;
            }
            // A stored "serverip" points the app at another server, such as a local one.
            serverIp = mSettings.getString("serverip", serverIp);

            PackageInfo pkgInfo = null;
            try {
                pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pkgInfo.versionName;
            } catch (Exception e) {
                // "0" is sent as appversion when the package info cannot be read.
                appVersion = "0";
            }
            loaded = true;
        }
    }


    /**
     * Sends os "1", the SDK level and appVersion. updatemode 1 registers a new user and updatemode
     * 2 refreshes a known one. It runs synchronously and must stay off the main thread.
     */
    private void updateUser() {
        userRegistrationError = "";
        Uri.Builder dataToSend;
        dataToSend = new Uri.Builder()
                .appendQueryParameter("os", "1")
                .appendQueryParameter("osversion", String.valueOf(Build.VERSION.SDK_INT))
                .appendQueryParameter("appversion", appVersion);

        if (userId == 0) {
            dataToSend.appendQueryParameter("updatemode", "1");
            // This is reached with a stored key only when the stored id is 0. For example, a
            // stored 0 sends useridexists=1 and previoususerid=0.
            if (checkIfUserIdExists()) {
                dataToSend.appendQueryParameter("useridexists", "1");
                dataToSend.appendQueryParameter("previoususerid", String.valueOf(previousUserId()));
            }
        } else {
            dataToSend.appendQueryParameter("updatemode", "2");
        }

        // The action text fills the error template, as in "We encountered an error while trying to
        // load the application. Error code 3. Please try again."
        TanaHTTPRequest request = this.sendHTTPRequest("update-user", dataToSend, "load the application");
        if (request.status == 1) {
            if (userId == 0) {
                int newUserId = request.parseJsonInt("userid");
                // parseJsonInt returns 0 for a missing or non-numeric "userid", so such a reply
                // counts as a failed registration.
                if (newUserId > 0) {
                    userId = newUserId;
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("appData", Context.MODE_PRIVATE).edit();
                    editor.putInt("userid", userId);
                    // commit writes synchronously and reports failure. If it fails, the id is
                    // still kept in memory for this process, but the error text is set.
                    if (!editor.commit()) {
                        userRegistrationError = "Our server encountered an error when trying to load the application. Error code 1. Please try again." ;
                    }
                    // A new user always needs the device token sent before the server can use it.
                    refreshDeviceToken = true;
                    FirebaseCrashlytics.getInstance().setUserId(userId.toString());
                }else{
                    userRegistrationError = "Our server encountered an error when trying to load the application. Error code 1. Please try again." ;
                }
            } else {
                // For a known user the server decides. A missing flag or 0 cancels any hourly
                // retry still queued under "1".
                int refreshDeviceTokenData = request.parseJsonInt("refreshdevicetoken");
                if(refreshDeviceTokenData == 1){
                    refreshDeviceToken = true;
                }else{
                    WorkManager.getInstance(getApplicationContext()).cancelUniqueWork("1");
                }
            }

            if(!request.parseJsonString("configclientid").isEmpty()){
           configClientId = request.parseJsonString("configclientid");
            }

            // Becomes "" when the reply has no "sharetext".
            shareText = request.parseJsonString("sharetext");

        }else{
            userRegistrationError = request.errormessage;
        }
    }

    /**
     * Posts form-encoded data to serverIp + method + ".php" and never throws. status is 1 only
     * when HTTP 200 returns JSON whose "status" is 1. Otherwise status is 0 and errormessage holds
     * user-facing text built from actionText. Error codes: 2 server status not 1, 3 non-200
     * response, 4 exception while online, 1 exception while offline.
     */
    public TanaHTTPRequest sendHTTPRequest(String method, Uri.Builder dataToSend, String actionText) {
        int receivedStatus = 0;
        String receivedErrorMessage = "";
        JSONObject receivedData = new JSONObject();

        try {
            // A null builder is allowed; an empty one is used so that checkstring and userid can
            // still be added.
            if (dataToSend == null) {
                dataToSend = new Uri.Builder();
            }

          // The endpoint becomes serverIp + method + ".php". The cast expects an https base URL; a
          // plain http one would throw here and end in the catch below.
          HttpsURLConnection httpURLConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(serverIp + method + ".php").openConnection());
            // Each of the connect and read phases may take up to 10 seconds.
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            // These are added to the caller's own builder, so it still carries them after the
            // call. userid is left out while the id is 0, as during registration.
            dataToSend.appendQueryParameter("checkstring", "checkstring");
            if (userId > 0) {
                dataToSend.appendQueryParameter("userid", String.valueOf(userId));
            }

            // Form-encoded body, for example
            // "os=1&osversion=33&appversion=2.0&checkstring=checkstring". It is never null here
            // because a parameter was just added.
            String query = dataToSend.build().getEncodedQuery();
            bufferedWriter.write(query);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            httpURLConnection.connect();

            if (httpURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String next;
                String bufferedStrChunk = "";

                // readLine strips line breaks, so a multi-line JSON reply is joined into one line
                // before parsing.
                while ((next = bufferedReader.readLine()) != null) {
                    bufferedStrChunk += next;
                }

                receivedData = new JSONObject(bufferedStrChunk);
                // A reply without an integer "status" throws into the catch, but receivedData
                // already holds the parsed object and is still returned with status 0.
                receivedStatus = receivedData.getInt("status");

                if (receivedStatus != 1) {
                    receivedErrorMessage = "We encountered an error while trying to " + actionText + ". Error code 2. Please try again.";
                }
            } else {
                receivedErrorMessage = "We encountered an error while trying to " + actionText + ". Error code 3. Please try again.";
            }
        } catch (Exception ex2) {
            // The probe can block for several more seconds before the error text is chosen.
            if (isInternetConnected()) {
                receivedErrorMessage = "We encountered an error while trying to " + actionText + ". Error code 4. Please try again.";
            } else {
                receivedErrorMessage = "An internet connection is needed.  Error code 1. Please connect to the internet and try again.";
            }
        }

        return new TanaHTTPRequest(receivedStatus, receivedErrorMessage, receivedData);
    }

      /**
       * Starts its own thread. A null or empty deviceToken makes it fetch the current token from
       * Firebase Messaging first. Whether the upload succeeds or not, the caller is not told.
       */
      public void updateOsDeviceToken(String deviceToken) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                tokenErrorInFunction = "";
                if (deviceToken != null && !deviceToken.isEmpty()) {
                    tokenInFunction = deviceToken;
                }else{
                    try {
                        // Waits for the token here, as it is sent right after.
                        tokenInFunction = Tasks.await(FirebaseMessaging.getInstance().getToken());
                    } catch (Exception ex) {
                        // On failure the token keeps the previous run's value, "" at first. The
                        // exception text is then sent along as osdevicetokenerror.
                        tokenErrorInFunction = ex.getMessage();
                    }
                }

                Uri.Builder dataToSend = new Uri.Builder().appendQueryParameter("osdevicetoken", tokenInFunction);
                if (!tokenErrorInFunction.isEmpty()) {
                    dataToSend.appendQueryParameter("osdevicetokenerror", tokenErrorInFunction);
                }
                TanaHTTPRequest request = sendHTTPRequest("update-os-device-token", dataToSend, "");
                if (request.status == 1) {
                    // Success stops the hourly retry and clears the flag, so a later checkInitVars
                    // does not send the token again.
                    WorkManager.getInstance(getApplicationContext()).cancelUniqueWork("1");
                    refreshDeviceToken =false;
                } else {
                    // Retry hourly in the background until the token is accepted
                    Constraints constraint = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                    PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(DeviceTokenWorker.class, 1, TimeUnit.HOURS).setConstraints(constraint).build();
                    // KEEP leaves a retry already queued under "1" in place, so repeated failures
                    // do not stack more work.
                    WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("1", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
                }
            }});
        thread.start();
    }

    /**
     * Codes 1, 2, 3 and 9 each pick their own color resource. Any other code uses
     * colorStatusOther.
     */
    public void colorStatus(TextView statusTextView, int status) {
        switch (status) {
            case 1:
                statusTextView.setTextColor(getResources().getColor(R.color.colorStatusProcessing));
                break;
            case 2:
                statusTextView.setTextColor(getResources().getColor(R.color.colorStatusAwaitingAction));
                break;
            case 3:
                statusTextView.setTextColor(getResources().getColor(R.color.colorStatusDone));
                break;
            case 9:
                statusTextView.setTextColor(getResources().getColor(R.color.colorStatusRejected));
                break;
            default:
                statusTextView.setTextColor(getResources().getColor(R.color.colorStatusOther));
        }
    }

    /**
     * Returns the description of the first item whose methodId equals methodId, or "" when none
     * matches or the list is empty.
     */
    public String loadPaymentMethodName(List<PaymentMethodItem> items, int methodId) {
        String methodName = "";
        for (PaymentMethodItem item : items) {
            if (item.methodId.intValue() == methodId) {
                methodName = item.description;
                break;
            }
        }
        return methodName;
    }

    /**
     * 99 is returned when no description matches. A null methodName matches an item whose
     * description is also null, through the == test.
     */
    public int loadPaymentMethodId(List<PaymentMethodItem> items, String methodName) {
        int methodId = 99;
        for (PaymentMethodItem item : items) {
            if (item.description == methodName || (item.description != null && item.description.equals(methodName))) {
                methodId = item.methodId;
                break;
            }
        }
        return methodId;
    }

    /**
     * Only a 7-digit value is split after its third digit, so 1234567 gives "123-4567". Other
     * lengths come back unchanged, and a null gives "null".
     */
    public String formatPhoneNumber(Integer phonenumber) {
        String phonenumberString = String.valueOf(phonenumber);
        if (phonenumberString.length() == 7) {
            phonenumberString = phonenumberString.substring(0, 3) + "-" + phonenumberString.substring(3);
        }
        return phonenumberString;
    }

    private boolean checkIfUserIdExists() {
        SharedPreferences mSettings;
        mSettings = getApplicationContext().getSharedPreferences("appData", Context.MODE_PRIVATE);
        if (mSettings.contains("userid")) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when no id has been stored.
     */
    private int previousUserId() {
        int previousUserId = 0;
        SharedPreferences mSettings;
        mSettings = getApplicationContext().getSharedPreferences("appData", Context.MODE_PRIVATE);
        if (mSettings.contains("userid")) {
            previousUserId = mSettings.getInt("userid", 0);
        }
        return previousUserId;
    }

    /**
     * A null view does nothing. Otherwise the soft keyboard is hidden for the view's window.
     */
    public void hideKeyboard(View view, Context context) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Probes a public home page on its own thread, so it may be called from the main thread, but
     * it waits for the probe to end. That wait can last up to about 3 seconds to connect and 3
     * more to read. Only an HTTP 200 counts as connected.
     */
    public boolean isInternetConnected() {
        isInternetConnectedBoolean = false;
        Thread thread = new Thread() {
            public void run() {
                try {
                    HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL("https://www.google.com/").openConnection());
                    connection.setRequestProperty("User-Agent", "ecb-app");
                    connection.setRequestProperty("Connection", "close");
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    connection.connect();
                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        isInternetConnectedBoolean = true;
                    }
                } catch (Exception e) {
                }
            }};
        thread.start();
        try{
            thread.join();
        }catch(Exception ex) {}
        return isInternetConnectedBoolean;
    }

    /**
     * Runs on its own thread and ignores the result. This class sends code 2 for failures during
     * initialization and code 3 for failures in event logging.
     */
    public void sendLogMessage(int code, String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder dataToSend = new Uri.Builder().appendQueryParameter("message", message);
                    dataToSend.appendQueryParameter("code", String.valueOf(code));
                    sendHTTPRequest("log-message", dataToSend, "");
                } catch (Exception ex) {
                }
            }}).start();
    }

   /**
    * Sends the code to update-show-discovery; the result is ignored.
    */
   public void updateShowDiscovery(int code){
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Uri.Builder dataToSend;
                    dataToSend = new Uri.Builder().appendQueryParameter("code", String.valueOf(code));
                    sendHTTPRequest("update-show-discovery", dataToSend, "");
                }catch(Exception ex){}
            }});
        thread.start();
   }

    /**
     * Writes to Logcat only in test mode. A null message is logged as "DEBUG".
     */
    public void logAndroid(String message) {
        if(inTestMode){
            if (message == null) {
                Log.i("ECB DEBUG", "DEBUG");
            } else {
                Log.i("ECB DEBUG", message);
            }
        }
    }

   /**
    * Reads FLAG_DEBUGGABLE from this app's own package. If the lookup fails, the build counts as
    * release.
    */
   private boolean inDebugMode() {
        boolean inDebug;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            inDebug = (0 != (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception ex) {
            inDebug = false;
        }
        return inDebug;
   }

   /**
    * Logs a purchase and an initiated-checkout event for the same USD amount. In test mode " Test"
    * is appended, so "TopUp" becomes "TopUp Test". Any exception, such as a null amount, is sent
    * through sendLogMessage with code 3.
    */
   public void logFbEvent(Double amount, String contentType){
        try {
            String paramValue;
            if (inTestMode) {
                paramValue = contentType + " Test";
            } else {
                paramValue = contentType;
            }

            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance("USD"));

            Bundle params = new Bundle();
            params.putString("fb_currency", "USD");
            params.putString("fb_content_type", paramValue);
            params.putString("fb_content_id", "1");
            logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, amount, params);
        }catch(Exception ex){sendLogMessage(3, ex.getMessage());}

   }

   /**
    * True only when Integer.parseInt accepts the text. null, "", "12a" and out-of-range values
    * such as "3000000000" give false.
    */
   public boolean isInteger(String integer){
   try {
               Integer.parseInt(integer);
           }catch(Exception ex){
        return false;
       }
       return true;
       }


   /**
    * Uses the US currency format, so 25 gives "$25.00".
    */
   public String formatCurrency(Integer amount) {
       NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
       return formatter.format(amount);
   }
}
