// Stand-in for the Android device that runs the app: Robolectric, the Android host, launches the
// manifest's launcher activity through App (with the shop's server stand-in running) and prints
// what the main screen shows: the URL its WebView loaded and the drawer's entries.
package apphost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import it.elsavio.ecommerce.eprice.R;
import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Lets the main looper run what the app's background work posts to it, for about the given time. */
    public static void runMainLooper(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Starts the launcher activity that the manifest names, as a device's launcher would. */
    public static Activity launch() throws Exception {
        ShopServer.ensureStarted();
        Context context = RuntimeEnvironment.getApplication();
        CookieSyncManager.createInstance(context); // a device's WebView allows CookieSyncManager.getInstance()
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, main).setup().get();
        runMainLooper(3000);
        return activity;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void start() throws Exception {
            Activity activity = launch();
            System.out.println("Application: " + activity.getApplication().getClass().getName());
            System.out.println("Screen: " + activity.getClass().getName());
            WebView webView = activity.findViewById(R.id.webview);
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
            RecyclerView drawer = activity.findViewById(R.id.drawer_list);
            drawer.measure(0, 0);
            drawer.layout(0, 0, 1080, 1920);
            for (int i = 0; i < drawer.getChildCount(); i++) {
                TextView text = drawer.getChildAt(i).findViewById(R.id.text);
                System.out.println("Drawer entry: " + text.getText());
            }
        }
    }
}
