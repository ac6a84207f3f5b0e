package com.zallerex.ecreditbelize;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubserver.StubServer;

/**
 * What every test shares: the stub server in-process, "serverip" pointing the app at it, and the
 * manifest's startup provider created as Android creates it at process start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected TanaGlobal app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        app = (TanaGlobal) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("appData", Context.MODE_PRIVATE).edit()
                .putString("serverip", server.baseUrl()).commit();
        // Each test is a new process on a device; the startup and WorkManager singletons would
        // outlive it here.
        for (Field singleton : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class,
                app.getPackageName() + ".androidx-startup");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Registers this install's user through the app's own setup, as a first start does. */
    protected int registerUser() {
        app.checkInitVars();
        assertTrue(app.userId > 0);
        return app.userId;
    }

    /** Runs the main looper until the condition holds, as the app's worker threads finish. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 1500 && !(met = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", met);
    }

    /** Waits for a process dialog to show the given mode, then returns its text. */
    protected String waitForDialog(TanaProcessDialog dialog, int mode) throws InterruptedException {
        waitFor(() -> dialog.mode == mode && dialog.pLoading.getVisibility() != android.view.View.VISIBLE);
        return dialog.text.getText().toString();
    }

    /** Arranges state that another screen makes, sent as the app sends it, for this user. */
    protected JSONObject call(String name, String... keysAndValues) throws Exception {
        Map<String, String> form = new HashMap<>(Map.of("checkstring", "checkstring", "userid", String.valueOf(app.userId)));
        for (int i = 0; i < keysAndValues.length; i += 2) form.put(keysAndValues[i], keysAndValues[i + 1]);
        return server.call(name, form);
    }

    /** A new server on the same port, which has lost all state; this user (the first id) is made again. */
    protected void restartServer() throws Exception {
        server = StubServer.start(server.port());
        call("update-user", "updatemode", "1");
    }

    /** Types a BZD 20 top up to 601-2345 into PerformTopUp, pays it by the named method and returns what Pay starts. */
    protected Intent payTopUp(String method) throws Exception {
        PerformTopUp topUp = Robolectric.buildActivity(PerformTopUp.class).setup().get();
        waitFor(() -> topUp.findViewById(R.id.bPay) != null);
        ((EditText) topUp.findViewById(R.id.ePhoneNumber)).setText("6012345");
        ((EditText) topUp.findViewById(R.id.eAmount)).setText("20");
        Spinner methods = topUp.findViewById(R.id.sPaymentMethod);
        for (int i = 0; i < methods.getCount(); i++) {
            if (method.equals(methods.getItemAtPosition(i))) methods.setSelection(i);
        }
        topUp.findViewById(R.id.bPay).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return nextStartedActivity();
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
