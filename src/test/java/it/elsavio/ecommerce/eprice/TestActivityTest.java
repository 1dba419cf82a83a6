/*
 * Robolectric test that TestActivity can be started with an explicit Intent. After setup, the
 * screen must have a WebView with a client attached, a button, and the user agent string exactly
 * "Mozilla/5.0".
 */
package it.elsavio.ecommerce.eprice;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void testScreenStartsByExplicitIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class);
        // A non-null resolution shows that the manifest declares the activity.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));

        // setup runs the create, start and resume steps, so the views and the WebView settings are
        // in place before the checks.
        Activity screen = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        WebView webView = screen.findViewById(R.id.webview);
        assertNotNull(screen.findViewById(R.id.button));
        assertNotNull(shadowOf(webView).getWebViewClient());
        assertEquals("Mozilla/5.0", webView.getSettings().getUserAgentString());
    }
}
