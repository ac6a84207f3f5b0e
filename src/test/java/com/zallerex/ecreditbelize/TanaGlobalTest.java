/*
 * Exercises the app object's start-up and messaging helpers against the stub server. It covers
 * sending the Firebase token for a returning user or after a new token, registering a user on the
 * next setup after a failed one, and scheduling and running DeviceTokenWorker as an hourly retry
 * while sends fail. It also covers the log, discovery and Facebook event calls. The retry is
 * unique work named "1", which retryWork() and retryWorkIs() read.
 */
package com.zallerex.ecreditbelize;

import static org.junit.Assert.*;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

public class TanaGlobalTest extends AppTestBase {

    /**
     * The token that the test's FirebaseMessaging holds, read once; the server is expected to
     * receive this value.
     */
    private final String firebaseToken = FirebaseMessaging.getInstance().getToken().getResult();

    private List<WorkInfo> retryWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("1").get();
    }

    private boolean retryWorkIs(WorkInfo.State state) {
        try {
            List<WorkInfo> work = retryWork();
            // True only for exactly one entry in the given state; a failed lookup counts as not
            // yet.
            return work.size() == 1 && work.get(0).getState() == state;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void returningUserAndNewTokenSendTheToken() throws Exception {
        int id = call("update-user", "updatemode", "1").getInt("userid");
        // Storing the id makes checkInitVars treat this as a returning user.
        app.getSharedPreferences("appData", Context.MODE_PRIVATE).edit().putInt("userid", id).commit();
        // The update-user answer asks this user for a token: Firebase Messaging's one is sent.
        app.checkInitVars();
        waitFor(() -> firebaseToken.equals(server.deviceToken(id)));

        Robolectric.buildService(TanaFirebaseMessagingService.class).create().get().onNewToken("tok-1");
        waitFor(() -> "tok-1".equals(server.deviceToken(id)) && server.logLines().contains(
                "log-message user " + id + " code 13: token refresh has occurred from TanaFirebaseMessagingService."));
        // A successful send leaves no retry work behind.
        assertTrue(retryWork().isEmpty());
    }

    @Test
    public void failedRegistrationIsRetriedByTheNextSetup() throws Exception {
        server.stop();
        app.checkInitVars();
        // userId stays 0 when registration cannot reach the server, and registerUser then succeeds
        // after the restart.
        assertEquals(0, (int) app.userId);
        restartServer();
        registerUser();
    }

    @Test
    public void failedSendRetriesHourlyUntilSent() throws Exception {
        server.stop();
        Robolectric.buildService(TanaFirebaseMessagingService.class).create().get().onNewToken("tok-2");
        // A send that fails leaves the unique retry work enqueued.
        waitFor(() -> retryWorkIs(WorkInfo.State.ENQUEUED));
        WorkInfo work = retryWork().get(0);
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        WorkSpec spec = CompletableFuture.supplyAsync( // Room refuses the main thread
                () -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
        assertEquals(DeviceTokenWorker.class.getName(), spec.workerClassName);
        // The retry repeats every hour and runs only with a connected network.
        assertEquals(TimeUnit.HOURS.toMillis(1), spec.intervalDuration);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());

        // The server is back: the work runs with no user yet, so the setup registers one and
        // sends the token, which cancels the retry.
        server = StubServer.start(0);
        // Stores the new server's base URL under serverip so that the app's requests reach it.
        app.getSharedPreferences("appData", Context.MODE_PRIVATE).edit().putString("serverip", server.baseUrl()).commit();
        // The parameters are built by hand so that doWork can be called directly; Runnable::run
        // runs tasks on the calling thread.
        WorkerParameters params = new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, workManager.getWorkTaskExecutor(),
                workManager.getConfiguration().getWorkerFactory(), null, null);
        ListenableWorker worker = workManager.getConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(app, DeviceTokenWorker.class.getName(), params);
        assertEquals(ListenableWorker.Result.success(), ((DeviceTokenWorker) worker).doWork());
        assertTrue(app.userId > 0);
        // The successful send cancels the retry work.
        waitFor(() -> firebaseToken.equals(server.deviceToken(app.userId)) && retryWorkIs(WorkInfo.State.CANCELLED));

        // With a user, the work sends the token again.
        assertEquals(ListenableWorker.Result.success(), ((DeviceTokenWorker) worker).doWork());
        // The second run adds a second update-os-device-token call.
        waitFor(() -> server.calls().stream().filter("update-os-device-token"::equals).count() == 2);
    }

    @Test
    public void loggingCallsReachTheirServices() throws Exception {
        // Cleared so the assertion shows that registerUser is what sets the id.
        FirebaseCrashlytics.getInstance().userId = null;
        int id = registerUser();
        assertEquals(String.valueOf(id), FirebaseCrashlytics.getInstance().userId);

        // Two calls at once each send their own code and message.
        app.sendLogMessage(40, "a log line");
        app.sendLogMessage(41, "another line");
        waitFor(() -> server.logLines().contains("log-message user " + id + " code 40: a log line")
                && server.logLines().contains("log-message user " + id + " code 41: another line"));
        // Each call reaches the server as its own log line, tagged with the user id.
        app.updateShowDiscovery(2);
        waitFor(() -> server.logLines().contains("update-show-discovery user " + id + " code 2"));

        // The log is cleared so that index 0 is this call's first event.
        ShadowLog.clear();
        app.logFbEvent(12.5, "Top Up");
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppEventsLogger");
        // One amount gives two events: a purchase in USD and an initiated checkout that carries
        // the label.
        assertEquals("purchase 12.5 USD", events.get(0).msg);
        assertTrue(events.get(1).msg.startsWith("fb_mobile_initiated_checkout 12.5"));
        assertTrue(events.get(1).msg.contains("Top Up"));

        // A null amount logs no event but reports code 3.
        app.logFbEvent(null, "Top Up");
        // The count is still two, so the null amount logged no new event.
        assertEquals(2, ShadowLog.getLogsForTag("AppEventsLogger").size());
        waitFor(() -> server.logLines().stream().anyMatch(l -> l.startsWith("log-message user " + id + " code 3: ")));
    }
}
