/*
 * Robolectric test that starts the app through AppHost.launch and checks that the first screen is
 * a WebViewActivity running under the App application. The URL last loaded into its WebView, cut
 * at the first '?', has to equal the activity's mUrlHome field.
 */
package it.elsavio.ecommerce.eprice;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import apphost.AppHost;
import it.elsavio.ecommerce.eprice.webview.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {

    @Test
    public void launcherStartsThroughAppAndLoadsHome() throws Exception {
        Activity activity = AppHost.launch();

        assertTrue(activity instanceof WebViewActivity);
        assertTrue(activity.getApplication() instanceof App);
        // Read by reflection, since the test has no accessor for the home URL.
        String home = ReflectionHelpers.getField(activity, "mUrlHome");
        WebView webView = activity.findViewById(R.id.webview);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // indexOf returns -1 when there is no '?', and substring then throws, so the loaded URL
        // must carry a query string.
        assertEquals(home, loaded.substring(0, loaded.indexOf('?')));
    }
}
