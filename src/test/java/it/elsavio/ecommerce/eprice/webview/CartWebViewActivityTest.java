/*
 * Drives the cart screen the way the main screen's page would. openCart launches the main screen,
 * hands its WebViewClient an app-scheme link that names a cart path, and builds
 * CartWebViewActivity from the intent the main screen started for a result. openCart sets the
 * fields main, home, scheme and cartStart, which the tests then read, so each test calls it first.
 * click builds a WebResourceRequest by hand and returns the client's verdict: true means the
 * screen handled the link itself, false lets the WebView load it.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import apphost.AppHost;
import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoresResponse;
import it.elsavio.ecommerce.eprice.utils.saves.LocalSaveStores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CartWebViewActivityTest {

    private Activity main;
    private String home;
    private String scheme;
    /**
     * Kept so that a result can be fed back to main against the same request intent.
     */
    private ShadowActivity.IntentForResult cartStart;

    /** Starts the main screen and follows its cart link; returns the cart screen. */
    private Activity openCart(String path) throws Exception {
        main = AppHost.launch();
        home = ReflectionHelpers.getField(main, "mUrlHome");
        String app = main.getPackageName();
        scheme = app.substring(app.lastIndexOf('.') + 1) + "://";
        // The link must be consumed by the client, not loaded as a page.
        assertTrue(click(main, scheme + "apricarrello?urlCarrello=" + path));
        cartStart = shadowOf(main).getNextStartedActivityForResult();
        Activity cart = Robolectric.buildActivity(CartWebViewActivity.class, cartStart.intent).setup().get();
        shadowOf(cart).clearNextStartedActivities(); // the cart itself and its location permission request
        return cart;
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    // A link the page follows, as the WebView hands it to the screen's client (API 24+).
    private static boolean click(Activity activity, String url) {
        WebView view = web(activity);
        // The request overload is used, and isForMainFrame and hasGesture are true, as for a
        // user's tap on a top-level link.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void cartLinkOpensCartPageOnMainSite() throws Exception {
        Activity cart = openCart("/carrello.aspx");
        assertEquals(CartWebViewActivity.class.getName(), cartStart.intent.getComponent().getClassName());
        // home already ends with a slash, so "/carrello.aspx" is expected as home +
        // "carrello.aspx".
        assertEquals(home + "carrello.aspx", shadowOf(web(cart)).getLastLoadedUrl());
    }

    @Test
    public void closeLinkRedirectIsOpenedByMainScreen() throws Exception {
        Activity cart = openCart("/carrello.aspx");
        // The close link finishes the cart and returns the redirect, resolved against home, in the
        // redirect_to extra.
        assertTrue(click(cart, scheme + "chiudicarrello?redirectto=/ordini.aspx"));
        assertTrue(cart.isFinishing());
        Intent result = shadowOf(cart).getResultIntent();
        assertEquals(home + "ordini.aspx", result.getStringExtra("redirect_to"));
        // The two screens are built separately, so the cart's result code and intent are delivered
        // to main by hand against the original request.
        shadowOf(main).receiveResult(cartStart.intent, shadowOf(cart).getResultCode(), result);
        AppHost.runMainLooper(500);
        // startsWith leaves room for anything the main screen appends after the path.
        assertTrue(shadowOf(web(main)).getLastLoadedUrl().startsWith(home + "ordini.aspx"));
    }

    @Test
    public void sameSiteLinkStaysInCartOtherSiteOpensBrowser() throws Exception {
        Activity cart = openCart("/carrello.aspx");
        // Same scheme and host as the loaded cart page, only the path changed, so the link counts
        // as same-site.
        String page = Uri.parse(shadowOf(web(cart)).getLastLoadedUrl()).buildUpon().path("/Checkout.aspx").toString();
        // false means the WebView loads the page in place and no activity is started.
        assertFalse(click(cart, page));
        assertNull(shadowOf(cart).getNextStartedActivity());

        // A link to a different host is handed to an ACTION_VIEW intent instead.
        String other = "https://pay.example.org/Auth?Token=AbC";
        assertTrue(click(cart, other));
        Intent browser = shadowOf(cart).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(other, browser.getDataString());
    }

    @Test
    public void tinabaLinkWithoutAppOrMarketOpensStorePage() throws Exception {
        Activity cart = openCart("/carrello.aspx");
        String store = "https://play.google.com/store/apps/details?id=it.tinaba.app";
        ResolveInfo browser = new ResolveInfo(); // only a browser resolves, as on a device without either
        (browser.activityInfo = new ActivityInfo()).packageName = browser.activityInfo.name = "browser";
        // Only the store URL resolves; the link's own app scheme has no handler here.
        shadowOf(cart.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        // With checkActivities on, starting an intent that nothing resolves fails, so only an
        // intent for the store URL can start.
        shadowOf(cart.getApplication()).checkActivities(true);
        assertTrue(click(cart, "it.tinaba.app://pay?id=1"));
        assertEquals(store, shadowOf(cart.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void cartLoadsStoresThroughAppBus() throws Exception {
        List<DetailedStoresResponse> posted = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void stores(DetailedStoresResponse response) {
                posted.add(response);
            }
        };
        App app = (App) RuntimeEnvironment.getApplication();
        // Deleting stores_full first means the saved stores checked afterwards come from this run.
        app.deleteFile("stores_full");
        // Registered before openCart so the post made while the cart starts is not missed, and
        // unregistered before the assertions so later tests do not add to this list.
        app.getBus().register(listener);
        openCart("/carrello.aspx");
        AppHost.runMainLooper(1500);
        app.getBus().unregister(listener);
        // Exactly one post is expected, and the stores must also have been saved.
        assertEquals(1, posted.size());
        assertNotNull(LocalSaveStores.storesRead(app));
    }
}
