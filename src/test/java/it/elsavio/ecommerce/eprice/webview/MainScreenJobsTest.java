/*
 * Covers the main WebView screen's jobs: search, app-scheme links, screens opened for a result,
 * messages from the page's JavaScript bridge, dialogs, connectivity alerts and downloads. launch
 * clears the Crouton queue, starts WebViewActivity, caches its WebView, its WebViewClient and its
 * home URL in fields, and drains the intents started during startup, so each helper assumes launch
 * ran first. Links go straight to the client. loaded, result, shows and connectivity each run the
 * main looper before reading back, so that posted work has finished. next and started read the
 * recorded started intents in order, and started also checks the target class.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.net.*;
import android.view.*;
import android.view.inputmethod.*;
import android.webkit.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appoxee.Appoxee;
import com.google.zxing.*;
import com.journeyapps.barcodescanner.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;


import apphost.AppHost;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import it.elsavio.ecommerce.eprice.*;
import it.elsavio.ecommerce.eprice.login.LoginActivity;
import it.elsavio.ecommerce.eprice.maps.pickandpay.PickAndPayActivity;
import it.elsavio.ecommerce.eprice.utils.SettingsManager;
import it.elsavio.ecommerce.eprice.utils.saves.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    private WebViewActivity activity;
    private WebView web;
    private WebViewClient client;
    private String home;

    private void launch() throws Exception {
        Crouton.cancelAllCroutons(); // its queue outlives the main looper an earlier test left
        activity = (WebViewActivity) AppHost.launch();
        web = activity.findViewById(R.id.webview);
        client = shadowOf(web).getWebViewClient();
        home = ReflectionHelpers.getField(activity, "mUrlHome");
        while (next() != null) ; // what the start opened belongs to other tests
    }

    // The app's own link scheme is named like the last part of its package
    private String app(String link) {
        return activity.getPackageName().replaceAll(".*\\.", "") + "://" + link;
    }

    private boolean link(String url) {
        // Uses the String overload of shouldOverrideUrlLoading; true means the screen took the
        // link, false means the WebView loads it.
        return client.shouldOverrideUrlLoading(web, url);
    }

    private String loaded() throws Exception {
        // The looper runs first so that loads posted by the screen are recorded before the last
        // URL is read.
        AppHost.runMainLooper(400);
        return shadowOf(web).getLastLoadedUrl();
    }

    private IntentForResult next() {
        // Returns null once no started intents remain, which is what ends the drain in launch.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private IntentForResult started(Class<? extends Activity> screen) {
        IntentForResult next = next();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    private IntentForResult opens(String link, Class<? extends Activity> screen) {
        assertTrue(link(link));
        return started(screen);
    }

    private void result(IntentForResult request, Intent data) throws Exception {
        // Always sends RESULT_OK; where the real code matters, as with the scanner, the test calls
        // receiveResult itself.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        AppHost.runMainLooper(400);
    }

    private boolean shows(int text) throws Exception {
        AppHost.runMainLooper(300);
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares characters only, so styled text still matches.
        boolean found = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        // Walks the whole tree depth-first without stopping at a match, so any TextView anywhere
        // that shows exactly the text counts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) found |= shows(((ViewGroup) view).getChildAt(i), text);
        return found;
    }

    // Play services' own dialogs may come after the app's
    private static Dialog dialogWith(int id) {
        // reduce((a, b) -> b) keeps the last matching dialog, so the most recently shown one that
        // holds the view wins; null if none holds it.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(id) != null).reduce((a, b) -> b).orElse(null);
    }

    private void connectivity(NetworkInfo network) throws Exception {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        // The broadcast is sent explicitly so that the screen's connectivity receiver runs on the
        // new state.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.runMainLooper(200);
    }

    @Test
    public void searchSuggestsPicksSubmitsCopiesAndClears() throws Exception {
        launch();
        AutoCompleteTextView bar = activity.findViewById(R.id.bar_search);
        bar.setText("note");
        // Long enough for the suggestion fetch to return and fill the adapter.
        AppHost.runMainLooper(2000);
        SearchAutoCompleteAdapter adapter = (SearchAutoCompleteAdapter) bar.getAdapter();
        assertTrue(adapter.getItem(0).getText().toLowerCase().startsWith("note"));
        bar.showDropDown(); // the host's window calls itself GONE, where a device's would show the list now
        // mPopup is the AutoCompleteTextView's private popup; its ListView exists only once
        // showDropDown has run.
        ListView list = ReflectionHelpers.<ListPopupWindow>getField(bar, "mPopup").getListView();
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        // Picking a suggestion loads home plus the item's tu path with its leading slash dropped.
        assertTrue(loaded().startsWith(home + adapter.getItem(0).getTu().substring(1)));

        // The arrow on a row copies that suggestion's text into the bar instead of opening it.
        adapter.getView(1, null, list).findViewById(R.id.arrow).performClick();
        assertEquals(adapter.getItem(1).getText(), bar.getText().toString());

        bar.setText("cuffie");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A keyboard search loads home + the settings' ok_url_voice + the query, here "cuffie".
        assertTrue(loaded().startsWith(home + SettingsManager.getSettingsNow().getOk_url_voice() + "cuffie"));

        activity.findViewById(R.id.bar_search_cancel).performClick();
        assertEquals("", bar.getText().toString());
        // Focus is moved away first so the search button's click has to restore both focus and the
        // keyboard.
        activity.findViewById(R.id.drawer_list).requestFocus();
        ShadowInputMethodManager keyboard = shadowOf(activity.getSystemService(InputMethodManager.class));
        assertFalse(bar.hasFocus() || keyboard.isSoftInputVisible());
        activity.findViewById(R.id.bar_search_button).performClick();
        assertTrue(bar.hasFocus() && keyboard.isSoftInputVisible());
    }

    @Test
    public void pageLinksEndWhereTheirCodeSays() throws Exception {
        launch();
        assertTrue(link(app("menu")));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 10; frame++) { // the host draws no frames: slide the drawer as they would
            AppHost.runMainLooper(50);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        opens(app("usersettings"), SettingsActivity.class);
        opens(app("login?pagred=/ordini.aspx"), LoginActivity.class);
        opens(app("pickandpaymap"), PickAndPayActivity.class);
        // The link's coordinates travel as doubles under "lat:PickAndPayActivity"; a missing key
        // would give the default 0 and fail.
        assertEquals(45.5, opens(app("calcolapercorso?lat=45.5&lon=9.2"), PickAndPayActivity.class).intent.getDoubleExtra("lat:PickAndPayActivity", 0), 0);

        ResolveInfo dialer = new ResolveInfo(); // as on a device
        (dialer.activityInfo = new ActivityInfo()).packageName = dialer.activityInfo.name = "dialer";
        // The dialer is registered for exactly ACTION_DIAL with tel:021, the intent the makecall
        // link is expected to produce.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:021")), dialer);
        assertTrue(link(app("makecall?phone_number=021")));
        Intent dial = next().intent;
        assertEquals(Intent.ACTION_DIAL + " tel:021", dial.getAction() + " " + dial.getDataString());
        for (String out : new String[]{"openurl://https://www.example.org/a", "https://www.example.org/b",
                "https://play.google.com/store/apps/details?id=x", "it.tinaba.app://pay?id=1"}) {
            assertTrue(link(out));
            Intent view = next().intent;
            assertEquals(Intent.ACTION_VIEW + " " + out.replace("openurl://", ""), view.getAction() + " " + view.getDataString());
        }
        // A page on the home site is not intercepted, so the WebView loads it.
        assertFalse(link(home + "p/100001"));
    }

    @Test
    public void linksForResultAndTheirResults() throws Exception {
        launch();
        // The camera permission is granted first, so the barcode link is expected to start
        // ScanActivity directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        IntentForResult scan = opens(app("barcodeReader"), ScanActivity.class);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        // The scanner's private callback is called with a fixed EAN-13 result, as if the camera
        // had read it.
        ReflectionHelpers.<BarcodeCallback>getField(scanner, "callback")
                .barcodeResult(new BarcodeResult(new Result("8001234567890", null, null, BarcodeFormat.EAN_13), null));
        // The scanner's own result code and intent go back to the main screen, which builds the
        // barcode URL from them.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The expected URL is home + the settings' ok_url_barcode + the digits read.
        assertTrue(loaded().startsWith(home + SettingsManager.getSettingsNow().getOk_url_barcode() + "8001234567890"));

        // The card-scan request is answered with a CreditCard under EXTRA_SCAN_RESULT.
        result(opens(app("scanCreditCard"), CardIOActivity.class), new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 12, 2030, "123", null, null)));
        String event = loaded();
        // The card reaches the page as a javascript: URL naming a card_read event, with the number
        // grouped in fours: 4111111111111111 becomes '4111 1111 1111 1111'.
        assertTrue(event, event.startsWith("javascript:") && event.contains("card_read") && event.contains("'4111 1111 1111 1111'"));
    }

    @Test
    public void pageMessagesSetTopBarCartCountAndLogin() throws Exception {
        launch();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.web_refresh);
        // Starting a page load sets a lock tag on the refresh layout, and the next bridge message
        // clears it.
        client.onPageStarted(web, home + "p/100001", null);
        assertNotNull(refresh.getTag(R.id.lock_refresh_tag));
        // This is the bridge object registered under the JavaScript name "Android".
        JsInterface bridge = (JsInterface) shadowOf(web).getJavascriptInterface("Android");
        BadgedImageView star = activity.findViewById(R.id.bar_button_star);
        BadgedImageView cart = activity.findViewById(R.id.bar_button_cart);
        View login = activity.findViewById(R.id.bar_button_login);
        LoginPreference prefs = new LoginPreference(activity);

        // The message says logged in, with 3 cart items, 2 bookmarks and cryptId C7.
        bridge.androidMessage("{'is_logged':true,'cart_info':{'number_of_items':'3'},'bookmarks_info':{'number_of_items':'2'},'cryptId':'C7'}");
        AppHost.runMainLooper(300);
        assertTrue(login.getVisibility() == View.GONE && star.getVisibility() == View.VISIBLE);
        // The star shows 2, while the cart badge and cartCount both show 3.
        assertEquals("2 3 3", star.getText() + " " + cart.getText() + " " + activity.cartCount);
        assertNull(refresh.getTag(R.id.lock_refresh_tag));
        assertTrue(prefs.isUserLogged() && "C7".equals(prefs.getCryptId()));

        bridge.coverHeader("{'coverHeader':true}");
        AppHost.runMainLooper(300);
        assertEquals(View.GONE, login.getVisibility());

        // With no is_logged key the user is treated as logged out, and stickyButton true sets the
        // refresh lock again.
        bridge.androidMessage("{'cart_info':{'number_of_items':'0'},'stickyButton':true}");
        AppHost.runMainLooper(300);
        assertTrue(login.getVisibility() == View.VISIBLE && star.getVisibility() == View.GONE && !prefs.isUserLogged());
        // A zero count leaves the badge text empty while cartCount is 0, so the joined string is "
        // 0".
        assertEquals(" 0", cart.getText() + " " + activity.cartCount);
        assertNotNull(refresh.getTag(R.id.lock_refresh_tag));
    }

    @Test
    public void dialogsDownloadsAndProtectedAppsPrompt() throws Exception {
        // With this settings activity present, the screen shows its prompt at launch, and the test
        // finds that prompt by its edit_permission view.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        launch();
        assertNotNull(dialogWith(R.id.edit_permission));

        // A host-lookup error on the last loaded URL hides the WebView, and the error dialog's
        // close button shows it again.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", loaded());
        assertEquals(View.GONE, web.getVisibility());
        dialogWith(R.id.btn_close).findViewById(R.id.btn_close).performClick();
        AppHost.runMainLooper(300);
        assertEquals(View.VISIBLE, web.getVisibility());

        // A checkmethod request with the preferiti add method brings up the notification prompt,
        // and confirming it turns on push and both push preferences.
        client.shouldInterceptRequest(web, home + "checkmethod?method=preferiti&userid=7&q={%22methodName%22:[%22add%22]}");
        dialogWith(R.id.notification_ok).findViewById(R.id.notification_ok).performClick();
        assertTrue(Appoxee.instance().isPushEnabled() && new PushPreference(activity).isPushOrdersOn() && new PushAdsPreference(activity).isPushAdsOn());

        // Saved so that the same network can be restored after the outage.
        NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        connectivity(null);
        // With no active network, a page link is intercepted and the offline alert is shown
        // instead.
        assertTrue(link(home + "p/100001"));
        assertTrue(shows(R.string.alert_connection_off));
        Crouton.cancelAllCroutons(); // the next alert would wait for this one's time on screen
        connectivity(network);
        assertTrue(shows(R.string.alert_connection_on));

        // A PDF from the PersonalAreaOrder/77 path is expected to be queued as order_77.pdf.
        shadowOf(web).getDownloadListener().onDownloadStart(home + "PersonalAreaOrder/77", "", "", "application/pdf", 10);
        Cursor queued = activity.getSystemService(DownloadManager.class).query(new DownloadManager.Query());
        // local_uri is the DownloadManager column that holds the destination file.
        assertTrue(queued.moveToFirst() && queued.getString(queued.getColumnIndex("local_uri")).endsWith("/order_77.pdf"));

        // The logo reloads home, and the bridge then reports 2 cart items before back is pressed.
        activity.findViewById(R.id.bar_logo).performClick();
        loaded();
        ((JsInterface) shadowOf(web).getJavascriptInterface("Android")).androidMessage("{'cart_info':{'number_of_items':'2'}}");
        AppHost.runMainLooper(300);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runMainLooper(300);
        // With items in the cart, back raises a dialog whose positive button leads to
        // LoginActivity.
        started(LoginActivity.class);
    }
}
