package stubserver;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.zallerex.ecreditbelize.MainMenu;
import com.zallerex.ecreditbelize.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, for a look by hand (not run by the test command): the stub server, then the app as
 * Android would start it, with Robolectric as the host. It does the host's part only: "serverip"
 * pointing at the stub server, the manifest's content provider created as at process start, and
 * MainMenu launched; then it prints the texts of each visible menu row. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        Application application = RuntimeEnvironment.getApplication();
        application.getSharedPreferences("appData", Context.MODE_PRIVATE).edit()
                .putString("serverip", server.baseUrl()).commit();
        Robolectric.setupContentProvider(InitializationProvider.class,
                application.getPackageName() + ".androidx-startup");

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        RecyclerView rows = menu.findViewById(R.id.rView);
        for (int i = 0; i < 500 && (rows.getAdapter() == null || rows.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("MainMenu, server at " + server.baseUrl());
        for (int i = 0; i < rows.getChildCount(); i++) {
            StringBuilder line = new StringBuilder();
            collectTexts(rows.getChildAt(i), line);
            System.out.println(line.toString().trim());
        }
        server.stop();
    }

    private static void collectTexts(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            line.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
