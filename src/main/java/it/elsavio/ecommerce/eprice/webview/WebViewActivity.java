/*
 * Hosts the shop's mobile site in a WebView and wraps it in native chrome: a toolbar and search
 * bar that collapse, a navigation drawer built from a stored menu, a floating action menu,
 * pull-to-refresh and push-notification prompts. Most navigation goes through openWebView. It adds
 * tracking query parameters on a background thread, then loads the URL on the UI thread, and it
 * sends login, registration and external links to other activities instead. WebViewInterceptor
 * reports page events and special links back through the Controller callbacks. The page's
 * JavaScript reports login, cart and favourite state through the "Android" bridge, and that state
 * drives updateTopBar. Child activities return through onActivityResult. stringExtraUrl holds a
 * pending deep link, which whichever path reaches it first consumes exactly once.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.appoxee.Appoxee;
import com.appsflyer.AppsFlyerLib;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;
import com.google.gson.annotations.SerializedName;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.objectbox.Box;
import io.objectbox.android.AndroidScheduler;
import io.objectbox.query.QueryBuilder;
import io.objectbox.reactive.DataSubscription;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.BaseActivity;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.ScanActivity;
import it.elsavio.ecommerce.eprice.SettingsActivity;
import it.elsavio.ecommerce.eprice.SyncService;
import it.elsavio.ecommerce.eprice.login.LoginActivity;
import it.elsavio.ecommerce.eprice.login.RegistrationActivity;
import it.elsavio.ecommerce.eprice.maps.pickandpay.PickAndPayActivity;
import it.elsavio.ecommerce.eprice.model.IndexedItem;
import it.elsavio.ecommerce.eprice.model.JsMessage;
import it.elsavio.ecommerce.eprice.model.MenuItem;
import it.elsavio.ecommerce.eprice.model.MenuResponse;
import it.elsavio.ecommerce.eprice.model.fab.FabItem;
import it.elsavio.ecommerce.eprice.model.fab.FabItem_;
import it.elsavio.ecommerce.eprice.model.login.GenericLoginRequest;
import it.elsavio.ecommerce.eprice.model.search.SearchItem;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoreModel;
import it.elsavio.ecommerce.eprice.preferences.PreferencesActivity;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.SettingsManager;
import it.elsavio.ecommerce.eprice.utils.SimpleTextWatcher;
import it.elsavio.ecommerce.eprice.utils.api.ApiDispatcher;
import it.elsavio.ecommerce.eprice.utils.dialogs.LogoutDialog;
import it.elsavio.ecommerce.eprice.utils.gcm.GcmUtility;
import it.elsavio.ecommerce.eprice.utils.saves.Configs;
import it.elsavio.ecommerce.eprice.utils.saves.LoginPreference;
import it.elsavio.ecommerce.eprice.utils.saves.PushAdsPreference;
import it.elsavio.ecommerce.eprice.utils.saves.PushPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the interceptor's Controller, so page start, finish, error and each special app link
 * come back into this activity. Most callbacks end either in openWebView or in a
 * startActivityForResult whose request code onActivityResult later switches on.
 */
public class WebViewActivity extends BaseActivity implements WebViewInterceptor.Controller {

    private static final String TAG = "WebViewActivity";

    /**
     * Request codes for child activities. onActivityResult switches on them, so each must stay
     * distinct from the other activity request codes declared here.
     */
    public static final int REQUEST_CODE_VOICE_SEARCH = 0x01;

    public static final int REQUEST_CODE_BARCODE = 0x02;

    public static final int REQUEST_CODE_PICK_AND_PAY = 0x03;

    public static final int REQUEST_CODE_LOGIN = 0x04;

    public static final int REQUEST_CODE_CARD_SCAN = 0x69;

    /**
     * Result-extra keys are suffixed with TAG so they cannot clash with extras from other screens.
     * The static result-intent helpers write them, and onActivityResult reads them back.
     */
    private static final String EXTRA_STORE = "store:" + TAG;

    private static final String EXTRA_BASKET_ID = "basketId:" + TAG;

    private static final String EXTRA_SKU = "sku:" + TAG;

    /**
     * Public key for a URL to open after launch. It is read into stringExtraUrl both in onCreate
     * and in start.
     */
    public static final String EXTRA_URL = "extra_url_to_open";

    /**
     * Marker value stored under a view tag on the refresh layout. hasRefreshLock treats any
     * non-null tag as an active lock, so the value itself only has to be non-null.
     */
    private static final String LOCK_REFRESH = "refresh_override";

    /**
     * Code for the runtime camera request. onRequestPermissionsResult starts the barcode scanner
     * only when the first result for this code is a grant.
     */
    public static final int REQUEST_CODE_CAMERA_PERMISSION = 6481;

    public static final int REQUEST_CODE_PREFERENCES = 0x14;
    public static final int REQUEST_CODE_CART = 1841;

    /**
     * Extra carrying the scanned code. getScanResultIntent writes it and the REQUEST_CODE_BARCODE
     * branch reads it.
     */
    private static final String EXTRA_BARCODE = "scan:" + TAG;

    /**
     * A non-empty search term under this key makes start run that search instead of opening the
     * home page.
     */
    public static final String EXTRA_SEARCH = "extra_search";

    /**
     * If a launch or new intent carries either this extra or EXTRA_PICK_PAY,
     * startNavigationFromIntent runs instead of normal page loading. When both are present, the
     * pick-and-pay extra wins.
     */
    public static final String EXTRA_LOCATION = "extra_location";

    public static final String EXTRA_PICK_PAY = "extra_pick_pay";

    /**
     * Event bus from the App. It is registered in onResume and unregistered in onPause, so
     * sendToken only receives tokens while the activity is in the foreground.
     */
    private Bus mBus;

    static boolean loggedIn = false;

    /**
     * WebViewClient created in initWebView that routes URLs and calls back into the Controller
     * methods. onResume only re-logs a page view when it exists.
     */
    private WebViewInterceptor interceptor;

    /**
     * ProgressBar che appare per le chiamate, più "leggera" rispetto alle alert Crouton
     */
    private ProgressBar mWebProgress;

    /**
     * Starts true. changedConnectionState keeps it in step, and it gates the notification prompts
     * and the "connection restored" message.
     */
    private boolean mIsConnected = true;
    /**
     * Firebase user action for the page currently on screen. logNextPageView ends it before
     * opening the next one, so at most one view action is open at a time.
     */
    private Action lastAction;

    /**
     * Home URL. addDeviceGuid may replace it with the same URL plus tracking parameters, so that
     * the equality test in isUrlHome still recognises the loaded home page.
     */
    private String mUrlHome;

    /**
     * Saved and restored with the instance state, so the launch intent's navigation extras are
     * handled once, on the first onResume, and not again after recreation.
     */
    private boolean isFirstTime = true;
    /**
     * Login state inferred from cookies in onOpenInternalUrl. It lets that method react only when
     * the state flips, not on every page.
     */
    boolean mIsLogged = false;
    boolean mIsPushTokenSet = false;
    boolean mNeedRefreshPage = false;

    /**
     * Drawer header animation currently running. It is cancelled before a new one is built so that
     * two animators never drive the same heights.
     */
    AnimatorSet drawerAnimator;
    /**
     * Toolbar and search-bar animation. Each updateHeaderVisibility call cancels the previous one
     * before starting its own.
     */
    private AnimatorSet headerAnimator;
    private FloatingActionMenu fam;
    /**
     * Overlay shown while a store selection is sent to the page. It hides itself after six
     * seconds, and a back press hides it sooner.
     */
    private View orderSpinner;

    /**
     * Pending deep link. openWebView, externalUrl, onActivityResult and onGoToPushLink each read
     * it and set it to null before use, so the link opens at most once.
     */
    private String stringExtraUrl = null;
    /**
     * Last internal URL reported by the interceptor. onResume uses it to start a new page-view
     * action after onPause ended the previous one.
     */
    private String lastUrl;
    LoginPreference mLoginPreference;
    private PushPreference mPushPreference;
    private PushAdsPreference mPushAdsPreference;
   View drawerReturn;
   View drawerTop;
   View drawerLogin;
   View drawerRegistration;
   TextView drawerSeparator;
    private RecyclerView drawerList;

    /**
     * Set in onPageStarted from the WebView's URL at that moment, which is still the page being
     * left. showNotificationDialogType uses it to detect leaving the cart.
     */
    boolean prevUrlIsCart = false;
    /**
     * Last non-empty cart count reported by the JavaScript bridge. It is kept as text and parsed
     * only when a prompt type is chosen.
     */
    String cartCount = "";

    private DrawerAdapter adapter;

    private DrawerLayout drawerLayout;

    /**
     * Menu-box subscription created in each onResume and cancelled in onPause, so the drawer only
     * updates while the activity is resumed.
     */
    private DataSubscription subscription;

    private WebView webview;

    private View coordinator;

    private AppBarLayout appbar;

    private FrameLayout searchLayout;

    private Toolbar toolbar;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Besides the badge, its view tag holds the product count as text. drawTopBarCart reads that
     * tag to fill the cart title.
     */
    private BadgedImageView iconCart;

    private View notCartToolbar;
    private View cartToolbar;
    private TextView bar_title_cart;
    private View iconBack;

    private BadgedImageView iconFavorite;

    private View iconMenu;

    private View iconLogin;

    private View iconLogo;

    private AutoCompleteTextView searchBar;



    /**
     * Builds the result intent a store picker returns. The keys match the ones the
     * REQUEST_CODE_PICK_AND_PAY branch reads, and the store goes in as a Parcelable because it is
     * read back with getParcelableExtra.
     */
    public static Intent getPickAndPayResultIntent(String basketId, String sku, DetailedStoreModel store) {
        Intent data = new Intent();
        data.putExtra(EXTRA_BASKET_ID, basketId);
        data.putExtra(EXTRA_SKU, sku);
        data.putExtra(EXTRA_STORE, store);
        return data;
    }

    /**
     * Builds the scanner's result intent. The REQUEST_CODE_BARCODE branch reads the code back
     * under the same private key.
     */
    public static Intent getScanResultIntent(String scan) {
        Intent data = new Intent();
        data.putExtra(EXTRA_BARCODE, scan);
        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // The interests check runs only when the Application is the app's own App class and the
        // config enables it. The server answers asynchronously, and only a true answer opens the
        // preferences screen.
        if (getApplication() instanceof App) {
            if (Configs.showPreferences()) {
                Log.d("", "");
                ApiDispatcher.isUserInterestsActive(result -> {
                    if (result) {
                        startActivityForResult(PreferencesActivity.newIntent(), REQUEST_CODE_PREFERENCES);
                    }
                });
            }
        }


        // The protected-apps prompt runs before the layout is set. It either shows its dialog or
        // records that the check can be skipped next time.
        ifHuaweiAlert();

        Log.e("TEST_PUSH","INIT WebiewActivity:"+getIntent().getExtras());
        if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getString("_mId")!=null && getIntent().getExtras().getString("_dId")!=null) {
            Log.e("TEST_PUSH","Data:"+getIntent().getExtras().getString("_mId")+","+getIntent().getExtras().getString("_dId"));
            Thread thread = new Thread(() -> {
            });
            thread.start();
        }


        // The layout must be set before any findViewById below. The init methods that follow also
        // depend on one another, because initRefreshLayout uses appbar and webview.
        setContentView(R.layout.activity_web);

        appbar = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);
        coordinator = findViewById(R.id.coordinator);

        setSupportActionBar(toolbar);

        webview = findViewById(R.id.webview);


        initRefreshLayout();
        initSearch();
        initTopBar();


        // The preferences must exist before initWebView and initNavigationDrawer run. The bridge
        // callback and updateDrawer read mLoginPreference, and initFab's menu query reads the
        // stored user name.
        this.mLoginPreference = new LoginPreference(this);
        this.mPushPreference = new PushPreference(this);
        this.mPushAdsPreference = new PushAdsPreference(this);
        mBus = ((App) getApplicationContext()).getBus();
        this.orderSpinner = findViewById(R.id.order_spinner);

        // Set before initWebView and start, because isUrlHome, addDeviceGuid and the first page
        // load all read it.
        mUrlHome = "https://m.eprice.it/";

        // Installs the JavaScript bridges, the user agent and the interceptor before any URL is
        // loaded.
        initWebView();



        initNavigationDrawer();
        initFab();


        mWebProgress = findViewById(R.id.web_progress);
        // Indeterminate bar in five segments with separators five units long. It accelerates and
        // starts progressively rather than appearing all at once.
        SmoothProgressDrawable progressDrawable = new SmoothProgressDrawable.Builder(WebViewActivity.this)
                .color(Color.parseColor("#fab916"))
                .interpolator(new AccelerateInterpolator())
                .sectionsCount(5)
                .separatorLength(5)
                .strokeWidth(10f)
                .speed(2.0f)
                .reversed(false)
                .mirrorMode(false)
                .progressiveStart(true)
                .build();
        mWebProgress.setIndeterminateDrawable(progressDrawable);

        Log.i(TAG, "[info] tag Manager id: " + getString(R.string.tag_manager_id));
        Log.i(TAG, "[info] Home: " + mUrlHome);
        Log.i(TAG, "[info] Debug: false");
        Log.i(TAG, "[info] maps_api_key: " + getString(R.string.maps_api_key));
        Log.i(TAG, "[info] sender_id: " + getString(R.string.sender_id));
        // Only logs the analytics section of a bundled JSON asset; a failure is logged and startup
        // continues.
        checkAdbMobileConfig();

        // Captures the deep link before start runs. start re-reads the same extra on its own
        // thread, and openWebView then consumes it.
        stringExtraUrl = getIntent().getStringExtra(EXTRA_URL);
        start(getIntent());

        // Starts attribution tracking for the application, then forwards any deep-link data this
        // activity was opened with.
        AppsFlyerLib.getInstance().startTracking(getApplication());

        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        // Asks for both location permissions on every creation. The result is not handled by code;
        // onResume checks the grant each time instead.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 999);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so push tokens posted on the bus reach sendToken
        // only while this activity is resumed.
        mBus.register(this);
        SyncService.updateMenu(this);
        // onPause ended the page-view action, so the last internal URL, without its query, is
        // logged as a fresh view on return.
        if(interceptor!=null) {
            if (!TextUtils.isEmpty(lastUrl)) {
                logNextPageView(dropParams(lastUrl));
            }
        } else {
            Log.e("WebViewActivity", "Interceptor is missing!");
        }

        // The last-location request is made only when at least one of the two location permissions
        // is granted.
        if (ActivityCompat.checkSelfPermission(
        this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation().
                    addOnSuccessListener(this, location -> {

                    });
        }

        // First resume after creation: navigation extras from the launch intent are handled here.
        // On later resumes the header is only re-fitted to the current page.
        if (isFirstTime) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            isFirstTime = false;
            Intent intent = getIntent();

            if (intent != null && (intent.hasExtra(EXTRA_LOCATION) || intent.hasExtra(EXTRA_PICK_PAY))) {
                // If launch intent includes start navigation data, work with it and pretend we started from it
                startNavigationFromIntent(intent);
            }
        }else{
            if(webview!=null && !TextUtils.isEmpty(webview.getUrl())) {
                updateHeaderVisibility(webview.getUrl());
            }
        }

        // If the WebView is showing the local error page, the home URL is reopened so the user is
        // not left on it after returning.
        String currentUrl = webview.getUrl();
        if(!TextUtils.isEmpty(currentUrl)) {

            if (currentUrl.toLowerCase().contains("eprice_error.htm")) {
                openWebView(TextUtils.isEmpty(mUrlHome) ? "https://m.eprice.it/" : mUrlHome);

            }
        }

        // Rebuilds the drawer on the main thread whenever the stored menu changes, while the
        // activity is resumed.
        subscription = App.subscribeToMenu(this).on(AndroidScheduler.mainThread()).observer(data -> updateDrawer());
        checkLastAppVersion();

    }

    /**
     * Records the current versionCode in the login preferences. The -10 sentinel means that a
     * failed package lookup leaves the stored value as it was, because only positive codes are
     * written.
     */
    public void checkLastAppVersion() {
        LoginPreference loginPreference = new LoginPreference(this);
        loginPreference.lastAppVersionCode(getApplicationContext());


        int currentAppVersionCode = -10;
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            currentAppVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (currentAppVersionCode > 0) {
            loginPreference.setLastAppVersionCode(getApplicationContext(), currentAppVersionCode);
        }
    }

    @Override
    public void onPause() {
        // Unregistering tolerates a bus that was never registered, so an odd lifecycle order
        // cannot crash onPause.
        try {
            mBus.unregister(this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Bus was not registered!", e);
        }
        // Passing null ends the open page-view action and leaves lastAction null until onResume
        // starts another.
        logNextPageView(null);
        if (subscription != null && !subscription.isCanceled()) {
            subscription.cancel();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (orderSpinner.getVisibility() == View.VISIBLE) {
            orderSpinner.setVisibility(View.GONE);
        } else {
            if (isUrlHome(webview.getUrl())) {
                // With the login cookies present the activity finishes at once. Otherwise
                // showAlertOrExit may first offer a login when the cart badge shows items.
                if (hasWelcomeNameCookie()) {
                    finish();
                } else {
                    showAlertOrExit();
                }
            } else if (webview.canGoBack()) {
                webview.goBack();
            } else {
                openWebView(mUrlHome);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled here, and the scanner starts only when the first
        // result is a grant.
        if (REQUEST_CODE_CAMERA_PERMISSION == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanBarcode();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the first-time flag so that recreating the activity does not replay the launch
        // intent's navigation extras.
        isFirstTime = savedInstanceState.getBoolean("firstTime");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("firstTime", isFirstTime);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent without navigation extras goes through start, which picks up any new deep
        // link and then opens either a search or the home page.
        if (TextUtils.isEmpty(intent.getStringExtra(EXTRA_LOCATION)) && TextUtils.isEmpty(intent.getStringExtra(EXTRA_PICK_PAY))) {
            start(intent);
        } else {
            startNavigationFromIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than login consumes the pending deep link first. The login result is
        // left out because it performs its own navigation. Site URLs load in the WebView, and
        // anything else is handed to an external handler.
        if(!TextUtils.isEmpty(stringExtraUrl)){
            if(requestCode!=REQUEST_CODE_LOGIN) {
                String extraUrl = stringExtraUrl;
                stringExtraUrl = null;
                if (isAppUrl(extraUrl)) {
                    openWebView(extraUrl);
                } else {
                    onOpenUrlLink(extraUrl);
                }
            }
        }

        switch (requestCode) {
            case REQUEST_CODE_VOICE_SEARCH:
                if (resultCode == RESULT_OK) {
                    // Only the first recognised phrase is searched. An empty result list shows a
                    // short message instead, unless the activity is finishing.
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (results.size() == 0) {
                        if (!isFinishing()) {
                            Toast.makeText(this, "Non ho capito :/", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String match = results.get(0);
                        searchFor(match);
                    }
                }
                break;
            case REQUEST_CODE_BARCODE:
                if (resultCode == RESULT_OK) {
                    final String barcode = data.getStringExtra(EXTRA_BARCODE);
                    Log.i("ActionlistFragment", "QR letto: " + barcode);

                    // The barcode URL path comes from the server settings, so navigation waits for
                    // them. If the settings path were "find?code=" and the scan "123", the page
                    // would be the site root plus "find?code=123".
                    SettingsManager.getInstance(this).getSettings(WebViewActivity.this, new Response.Listener<MenuResponse>() {
                        @Override
                        public void onResponse(final MenuResponse response) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String openUrl = "https://m.eprice.it/" + response.getOk_url_barcode();
                                    openWebView(openUrl + barcode);
                                    analyticsTrackBarcodeEndOk();
                                }
                            });
                        }
                    });

                } else {
                    analyticsTrackBarcodeEndKo();
                }
                break;
            case REQUEST_CODE_PICK_AND_PAY:
                // The spinner appears only when a product code came back. The store is then
                // reported to the page in every case, even without a product code.
                if (resultCode == RESULT_OK && data != null) {
                    DetailedStoreModel store = data.getParcelableExtra(EXTRA_STORE);
                    String basketId = data.getStringExtra(EXTRA_BASKET_ID);
                    String sku = data.getStringExtra(EXTRA_SKU);
                    if (!TextUtils.isEmpty(sku)) {
                        showOrderSpinner();
                    }
                    uploadSelectedStore(store, basketId, sku);
                }
                break;
            case REQUEST_CODE_LOGIN:

                if (RESULT_OK == resultCode) {
                    mPushPreference = new PushPreference(this);
                    // Clears the skip flag so the post-login notification prompt can appear again
                    // for this login.
                    mPushPreference.setSkipPushLogin(false);
                    if (data != null) {
                        // Each extra is optional and defaults to null or false.
                        String requestUrl = data.hasExtra("request_url") ? data.getStringExtra("request_url") : null;
                        String usr = data.hasExtra("usr") ? data.getStringExtra("usr") : null;
                        String username = data.hasExtra("email") ? data.getStringExtra("email") : null;
                        String name = data.hasExtra("name") ? data.getStringExtra("name") : null;
                        String password = data.hasExtra("pwd") ? data.getStringExtra("pwd") : null;
                        String url2Load = data.hasExtra("url2Load") ? data.getStringExtra("url2Load") : null;
                        String strSocial = data.hasExtra("social") ? data.getStringExtra("social") : null;
                        String strSocialToken = data.hasExtra("socialToken") ? data.getStringExtra("socialToken") : null;
                        boolean isRegistration = data.hasExtra("registration") ? data.getBooleanExtra("registration", false) : false;

                        boolean isResetPassword = data.hasExtra("reset_password") ? data.getBooleanExtra("reset_password", false) : false;
                        // A password reset takes precedence over a registration, and a
                        // registration over a normal login.
                        if (isResetPassword) {
                            onResetPassword();
                        } else if (isRegistration) {
                            postRegistration(username, name, url2Load);
                        } else {
                            validatePostLogin(usr, password, url2Load, strSocial, strSocialToken, requestUrl);
                        }
                    }
                }

                break;
            case REQUEST_CODE_PREFERENCES:
                // The "cookie" extra holds a JavaScript snippet. It runs in the page, and the page
                // is reloaded only after it finishes.
                if (data != null && data.hasExtra("cookie")) {
                    String cookies = data.getStringExtra("cookie");

                    if (!TextUtils.isEmpty(cookies)) {
                        webview.evaluateJavascript(cookies, value -> reloadUrl());
                    }
                    Log.d(TAG,"Logged in");
                    GcmUtility.getRegistrationIdFromPref(WebViewActivity.this);
                    mIsPushTokenSet = true;
                    // The prompt is offered only when some push categories are still off. The
                    // "dialog shown" flag is reset first, because otherwise showNotificationDialog
                    // would return without showing anything.
                    if (!PushPreference.areAllActive(getApplicationContext())) {
                        String msg = getResources().getString(R.string.notification_dialog_type_post_preferences);
                        PushPreference pushPreference = new PushPreference(getApplicationContext());
                        pushPreference.setPushDialogShowed(false);
                        showNotificationDialog(msg,getResources().getString(R.string.notification_dialog_positive),getResources().getString(R.string.notification_dialog_negative),SHOW_NOTIFICATION_DIALOG_TYPE.FAVOURITES);
                    }

                    // Push registration needs Play services; without them this step is only
                    // logged.
                    if (GcmUtility.checkPlayServices(this)) {
                        SyncService.registrationPushNotification(this);
                    } else {
                        Log.i(TAG, "[Push Notification]Play services not ready");
                    }
                }
                break;
            case REQUEST_CODE_CART:
                // Cart result order: a password reset returns at once; the drawer is refreshed; a
                // non-empty redirect_to wins; pick_and_pay opens the store picker. Otherwise the
                // current page, or the home page, is reopened.
                if(data!=null && data.getExtras()!=null){
                    if(data.getExtras().getBoolean("reset_password")){
                        onResetPassword();
                        return;
                    }
                    updateDrawer();
                    boolean isLoggedInCart = data.hasExtra("is_logged_in_cart") ? data.getBooleanExtra("is_logged_in_cart", false) : false;
                    if(data.getExtras().containsKey("redirect_to") && !TextUtils.isEmpty(data.getExtras().getString("redirect_to"))){
                        openWebView(data.getExtras().getString("redirect_to"));
                        return;
                    }
                    if(data.getExtras().containsKey("pick_and_pay") && data.getExtras().getBoolean("pick_and_pay")){
                        String link = null;
                        String id = null;
                        if(data.getExtras().containsKey("pick_and_pay_link")){
                            link = data.getExtras().getString("pick_and_pay_link");
                        }
                        if(data.getExtras().containsKey("pick_and_pay_id")) {
                            id = data.getExtras().getString("pick_and_pay_id");
                        }
                        // Without an id, the store picker is configured from the link's query. For
                        // example, BasketId=B1 with isOnlyPick=True gives basket B1, only-pick
                        // true, and a preselected basket, because the basket id is not empty.
                        if(TextUtils.isEmpty(id)) {
                            Uri cartUri = null;
                            if (!TextUtils.isEmpty(link)) {
                                try {
                                    cartUri = Uri.parse(link);
                                } catch (Exception e) {
                                    Log.e(TAG, "Can not parse Pick&Pay link: " + link, e);
                                }
                                if (cartUri != null) {
                                    String basketId = cartUri.getQueryParameter("BasketId");
                                    String sku = cartUri.getQueryParameter("skuProdotto");
                                    String isOnlyPickString = cartUri.getQueryParameter("isOnlyPick") != null ? cartUri.getQueryParameter("isOnlyPick").toLowerCase() : "";

                                    // Only-pick is true when the lowercased value contains "true"
                                    // or equals "1"; a missing parameter counts as false.
                                    boolean isOnlyPick = isOnlyPickString.contains("true") || "1".equals(isOnlyPickString);
                                    Intent intent = PickAndPayActivity.getLaunchIntent(this, !(TextUtils.isEmpty(basketId) && TextUtils.isEmpty(sku)), basketId, isOnlyPick, sku);
                                    startActivityForResult(intent, REQUEST_CODE_PICK_AND_PAY);
                                    return;
                                }
                            }
                            // With no usable link, the picker opens in its general mode.
                            Intent intent = PickAndPayActivity.getLaunchIntent(getApplicationContext(), true);
                            startActivityForResult(intent, REQUEST_CODE_PICK_AND_PAY);
                            return;
                        }else{
                            // With an id, the picker starts but the branch does not return, so the
                            // icon update and page reload below still run.
                            Intent intent = PickAndPayActivity.getLaunchIntent(getApplicationContext(), true,id);
                            startActivityForResult(intent, REQUEST_CODE_PICK_AND_PAY);
                        }
                    }
                    // The cart screen reports a login, so the favourites icon replaces the login
                    // icon without waiting for the bridge.
                    if(isLoggedInCart){
                        iconLogin.setVisibility(View.GONE);
                        iconFavorite.setVisibility(View.VISIBLE);
                    }

                    String urlPage = webview.getUrl();
                    // go_to_home sends the user to the site root; otherwise the page shown before
                    // the cart is reopened.
                    openWebView(data.getExtras().containsKey("go_to_home") && data.getBooleanExtra("go_to_home",false)?"https://m.eprice.it/":urlPage);
                }
                break;
            case REQUEST_CODE_CARD_SCAN:
                // The drawer is closed in every case. Scanned card fields are handed to the page
                // as text, with the expiry month and year converted from numbers.
                drawerLayout.closeDrawers();
                if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                    CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                    setCreditCard(scanResult.getFormattedCardNumber(), scanResult.cardholderName, String.valueOf(scanResult.expiryMonth), String.valueOf(scanResult.expiryYear), scanResult.cvv);
                } else {
                    Log.e("WebViewActivity", "Card.io: KO");
                }
                break;
            default:
                break;

        }
        // The superclass runs last, after every branch, except where a cart branch returned early.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the login form to the validation page. The drawer is switched to its logged-in layout
     * first, before the server answers. Without a redirect page the default is "/index.aspx".
     */
    public void validatePostLogin(final String username, final String password, String paginaRed, String strSocial, String strSocialToken, String requestUrl) {
        updateDrawer(true);
        try {
            boolean emptyparam = TextUtils.isEmpty(paginaRed);
            if (emptyparam) {
                paginaRed = "/index.aspx";
            }

            String param;
            // With auto-login on, the body starts with the remember-me field.
            if (new LoginPreference(this.getApplicationContext()).isAutologinOn()) {
                param = "ricordami=ricordami&";
            } else {
                param = "";
            }

            // Social logins send their token instead of credentials, and the two social branches
            // spell the redirect field with different casing. Only username and password are
            // URL-encoded, and encoding a null username throws, which the outer catch logs.
            if ("facebook".equalsIgnoreCase(strSocial)) {
                param += "fbToken=" + strSocialToken + "&pagRed=" + paginaRed;
            } else if ("google".equalsIgnoreCase(strSocial)) {
                param += "googleToken=" + strSocialToken + "&pagred=" + paginaRed;
            } else {
                param += "user=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&pagred=" + paginaRed;
            }

            // Query parameters of the original request are added to the body, except redirect and
            // remember-me, which are compared ignoring case. Empty keys or values are dropped:
            // "x?a=1&pagred=/y&b=" adds only "&a=1".
            if(!TextUtils.isEmpty(requestUrl)) {
                try {
                    String urlParameters = "" + requestUrl;
                    if (urlParameters.contains("?")) {
                        urlParameters = urlParameters.substring(urlParameters.indexOf("?") + 1);
                        String[] split = urlParameters.split("&");
                        if (split != null) {
                            if (split.length > 0) {
                                for (int i = 0; i < split.length; i++) {
                                    try {
                                        if (!TextUtils.isEmpty(split[i]) && split[i].contains("=")) {
                                            String key = split[i].substring(0, split[i].indexOf("="));
                                            String value = split[i].substring(split[i].indexOf("=") + 1);
                                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                                if (!key.equalsIgnoreCase("pagred") && !key.equalsIgnoreCase("ricordami")) {
                                                    param += "&" + key + "=" + value;
                                                }
                                            }
                                        }
                                    }catch (Exception e){
                                        Log.e(TAG ,"",e);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }

            // The form body is sent as ASCII bytes. Any failure is logged and nothing is posted.
            byte[] postData = param.getBytes("ASCII");


            webview.postUrl("https://m.eprice.it/validate.aspx", postData);

        } catch (Exception ex) {
            Log.e(TAG, "Can not encode login data!", ex);
        }
    }

    /**
     * Posts the registration form with the email and name URL-encoded, both flag fields set to 0,
     * the redirect page (default "/index.aspx") and an empty password field.
     */
    public void postRegistration(final String email, final String name, String paginaRed) {
        boolean emptyparam = TextUtils.isEmpty(paginaRed);
        if (emptyparam) {
            paginaRed = "/index.aspx";
        }

        try {
            String param = "reg_email"
                    + "=" + URLEncoder.encode(email, "UTF-8")
                    + "&" + "reg_nome"
                    + "=" + URLEncoder.encode(name, "UTF-8") + "&" + "prn" + "=0&" + "prc" + "=0&" + "pagred" +
                  "=" + paginaRed + "&" + "reg_password1" +
                    "=";


            byte[] postData = param.getBytes("ASCII");


            webview.postUrl("https://m.eprice.it/Registrazione.aspx", postData);

        } catch (Exception ex) {
            Log.e(TAG, "Can not encode login data!", ex);
        }
    }

    /**
     * Loads the password-request page directly, without openWebView's tracking parameters.
     */
    public void onResetPassword() {
        webview.loadUrl("https://m.eprice.it/AskPassword.aspx");
    }

    @Override
    protected void changedConnectionState(boolean hasConnection, int connectionType) {
        // The message appears only on a change from offline to online. The new state is stored
        // after the check, so the next change compares against it.
        if (!mIsConnected && hasConnection) {
            if (!isFinishing()) {
                Crouton.makeText(this, getString(R.string.alert_connection_on), Style.INFO).show();
            }
        }
        mIsConnected = hasConnection;
    }

    @Override
    public void onPageStarted(String url) {
        setProgressVisibility(true);

        if (url.toLowerCase().contains("eprice_error.htm")) {
            webview.clearCache(true);
        }

        // A login-success marker in the URL shows the logged-in icons before the bridge reports
        // the state.
        if (url.contains("rit=login_success")) {
            updateTopBar(true, null, null, false);
        }
        MenuResponse settings = SettingsManager.getSettingsNow();


        // The search text is cleared unless the new URL is a search-results URL from the cached
        // settings. When no settings are cached yet, the text is always cleared.
        if (settings == null || !url.contains(settings.getOk_url_voice())) {
            if (null != searchBar && !TextUtils.isEmpty(searchBar.getText())) {
                searchBar.clearFocus();
                searchBar.setText("");
                searchBar.dismissDropDown();
            }
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        // Each page start locks the header expanded and disables pull-to-refresh. A later
        // updateTopBar call with a non-sticky page can lift both.
        lockToolbarScrolling();
        setRefreshLock(R.id.lock_refresh_tag);

        updateHeaderVisibility(url);

        isUrlHome(url);

        // The WebView may still report the page being left, so this records whether the user is
        // coming from a cart page.
        if(webview.getUrl() != null && webview.getUrl().contains("carrello")){
            prevUrlIsCart = true;
        }else{
            prevUrlIsCart = false;
        }

        drawTopBarCart(url);
    }



    /**
     * Which push-notification prompt to show. showNotificationDialogType derives every value
     * except FAVOURITES from the URL, and FAVOURITES is passed in directly by the favourites and
     * preferences paths.
     */
    public enum SHOW_NOTIFICATION_DIALOG_TYPE{
        NONE,
        POST_LOGIN,
        POST_CART_NOT_EMPTY,
        FAVOURITES,
        OFFER_SAR


    }

    /**
     * Order of checks: null URL, login cookies, offer pages, leaving the cart. Because the login
     * cookies are checked first, a logged-in user only ever gets POST_LOGIN or NONE here.
     */
    public SHOW_NOTIFICATION_DIALOG_TYPE showNotificationDialogType(String url){
        if(url == null) {
            return SHOW_NOTIFICATION_DIALOG_TYPE.NONE;
        }

        if(hasWelcomeNameCookie()){
            mPushPreference = new PushPreference(this);
            return mPushPreference.skipPushLogin() ? SHOW_NOTIFICATION_DIALOG_TYPE.NONE : SHOW_NOTIFICATION_DIALOG_TYPE.POST_LOGIN;
        }else if( url.toLowerCase().contains("https://m.eprice.it/".toLowerCase() + "s/") || url.toLowerCase().contains("https://m.eprice.it/perte.aspx")){
            return SHOW_NOTIFICATION_DIALOG_TYPE.OFFER_SAR;
        }else if( prevUrlIsCart && !url.contains("carrello") && !TextUtils.isEmpty(cartCount)){
            try {
                int cart = Integer.parseInt(cartCount);
                if(cart>0)
                    return SHOW_NOTIFICATION_DIALOG_TYPE.POST_CART_NOT_EMPTY;
            }catch (Exception e){}

        }
        return SHOW_NOTIFICATION_DIALOG_TYPE.NONE;
    }

    @Override
    public void onPageFinished(String url) {
        SHOW_NOTIFICATION_DIALOG_TYPE showDialogType = null;

        logNextPageView(dropParams(url));

        // Prompts run only when online and never for app-scheme URLs.
        if (mIsConnected && !url.contains("eprice://")) {
            showDialogType= showNotificationDialogType(url);
            Log.d(TAG,"No push token set");
            if (showDialogType != SHOW_NOTIFICATION_DIALOG_TYPE.NONE) {
                String msg = "";
                boolean showNotifivationDialog = false;
                String postive = getResources().getString(R.string.notification_dialog_positive);
                String negative = getResources().getString(R.string.notification_dialog_negative);
                switch (showDialogType){
                    case NONE:
                        break;
                    // The post-login prompt uses the generic OK and cancel labels instead of the
                    // notification-specific ones.
                    case POST_LOGIN:
                        msg = getResources().getString(R.string.dialog_notification_text);
                        showNotifivationDialog = true;
                        postive = getResources().getString(R.string.dialog_default_ok);
                        negative = getResources().getString(R.string.dialog_default_cancel);
                        break;
                    // FAVOURITES leaves the message empty and the flag false, so no dialog is
                    // shown from this path.
                    case FAVOURITES:
                        break;
                    case OFFER_SAR:
                        msg = getResources().getString(R.string.dialog_notification_offer_sar);
                        showNotifivationDialog = true;
                        break;
                    case POST_CART_NOT_EMPTY:
                        msg = getResources().getString(R.string.dialog_notification_cart);
                        showNotifivationDialog = true;
                        break;
                    default:
                        break;

                }

                if(showNotifivationDialog) {
                    Log.d(TAG,"Logged in");
                    GcmUtility.getRegistrationIdFromPref(WebViewActivity.this);
                    if (!PushPreference.areAllActive(getApplicationContext())) {
                        showNotificationDialog(msg,postive,negative,showDialogType);
                    }
                }
                // Push registration runs for every prompt type other than NONE, whether or not a
                // dialog was shown.
                if (GcmUtility.checkPlayServices(this)) {
                    SyncService.registrationPushNotification(this);
                } else {
                    Log.i(TAG, "[Push Notification]Play services not ready");
                }

                // Hands the session id from the cookie to the suggestion adapter, so later
                // suggestion requests carry it.
                if ( null != searchBar && null != searchBar.getAdapter() && searchBar.getAdapter() instanceof SearchAutoCompleteAdapter) {
                    ((SearchAutoCompleteAdapter) searchBar.getAdapter()).setUserId(getUserIdCookie());
                }
            }
        }

        // While a deep link is pending, the page checks whether it defines goToPush. If it does,
        // it navigates to an app-scheme link, and onGoToPushLink is the callback that then passes
        // the stored URL into goToPush.
        if (!TextUtils.isEmpty(stringExtraUrl)) {
            webview.loadUrl("javascript:( function(){typeof goToPush == 'function'?location.href=\"eprice://goToPushReady\":void 0;})()");
        }

        updateDrawer();

        setProgressVisibility(false);

    }

    @Override
    public void onOpenCart(final String urlCart){
        Log.d(TAG,"onOpenCart!!");
        Intent intent = CartWebViewActivity.createIntent(this, urlCart);
        overridePendingTransition(0,0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, REQUEST_CODE_CART);
    }

    @Override
    public void isAddedToFavourites() {
        if (mIsConnected) {
            Log.d(TAG,"No push token set");
            String msg = getResources().getString(R.string.notification_dialog_favourites);
            Log.d(TAG,"Logged in");
            GcmUtility.getRegistrationIdFromPref(WebViewActivity.this);
            this.mIsPushTokenSet = true;
            if (!PushPreference.areAllActive(getApplicationContext())) {
                showNotificationDialog(msg,getResources().getString(R.string.notification_dialog_positive),getResources().getString(R.string.notification_dialog_negative),SHOW_NOTIFICATION_DIALOG_TYPE.FAVOURITES);
            }
            if (GcmUtility.checkPlayServices(this)) {
                SyncService.registrationPushNotification(this);
            } else {
                Log.i(TAG, "[Push Notification]Play services not ready");
            }

            if ( null != searchBar && null != searchBar.getAdapter() && searchBar.getAdapter() instanceof SearchAutoCompleteAdapter) {
                ((SearchAutoCompleteAdapter) searchBar.getAdapter()).setUserId(getUserIdCookie());
            }
        }
    }

    @Override
    public boolean externalUrl(String url) {

        if(!url.contains("validate.aspx")) {
            if (this.stringExtraUrl != null) {
                String extraUrl = this.stringExtraUrl;
                this.stringExtraUrl = null;
                if (isAppUrl(extraUrl)) {
                    openWebView(extraUrl);
                } else {
                    onOpenUrlLink(extraUrl);
                }
                return true;
            }
        }
        return false;

    }


    @Override
    public void onPageError() {
        // The page is hidden behind an offline dialog. Dismissing the dialog by any means shows
        // the WebView again and reloads the current URL through openWebView.
        setProgressVisibility(false);
        webview.setVisibility(View.GONE);
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.CustomDialog).setView(R.layout.noconncetion_dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                webview.setVisibility(View.VISIBLE);
                openWebView(webview.getUrl());
            }
        }).create();
        if (!isFinishing()) {
            alertDialog.show();
            // The close button exists only after show() has inflated the dialog's layout, so it is
            // looked up afterwards.
            View close = alertDialog.findViewById(R.id.btn_close);
            if (close != null) {
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionError() {
        if (!isFinishing()) {
            Crouton.makeText(this, getString(R.string.alert_connection_off), de.keyboardsurfer.android.widget.crouton.Style.ALERT).show();
        }
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public void onOpenInternalUrl(String url) {
        this.lastUrl = url;
        Log.i(TAG,"[info] url lastUrl:"+lastUrl);
        if (!TextUtils.isEmpty(url)) {

            String cookie = CookieManager.getInstance().getCookie("https://m.eprice.it/");
            boolean isLogged = null != cookie && cookie.contains("welcome=") && cookie.contains("name=");
            if (null != cookie && isLogged && !mIsLogged) {
                // The user name is the text after "name=" up to the next & or ;. For example,
                // "welcome=1; name=user1&id=7" gives "user1".
                String name = cookie.substring(cookie.indexOf("name=") + "name=".length()).split("[&;]")[0];
                mLoginPreference.setUserName(name);
                mIsLogged = true;
                SyncService.updateMenu(this);
                setProgressVisibility(true);
            } else if (!isLogged) {
                mIsLogged = false;
                mIsPushTokenSet = false;
                SyncService.updateMenu(this);
            }
        }
    }



    @Override
    public void onOpenUrlLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception ex) {
            Log.e(TAG, "Can not handle: " + url, ex);
        }
    }

    @Override
    public void onPickAndPayLink(String url) {
        Uri cartUri = null;
        try {
            cartUri = Uri.parse(url);
        } catch (Exception e) {
            Log.e(TAG, "Can not parse Pick&Pay link: " + url, e);
        }


        if (!url.contains("?")){
            PickAndPayActivity.startActivityMaps(this);
        } else if (cartUri != null) {
            String basketId = cartUri.getQueryParameter("BasketId");
            String sku = cartUri.getQueryParameter("skuProdotto");
            String isOnlyPickString = cartUri.getQueryParameter("isOnlyPick") != null ? cartUri.getQueryParameter("isOnlyPick").toLowerCase() : "";


            boolean isOnlyPick = isOnlyPickString.contains("true") || "1".equals(isOnlyPickString);
            startActivityForResult(PickAndPayActivity.getLaunchIntent(this, !(TextUtils.isEmpty(basketId) && TextUtils.isEmpty(sku)), basketId, isOnlyPick, sku), REQUEST_CODE_PICK_AND_PAY);
        }
    }

    @Override
    public void onNavigationLink(String url) {
        Double lat = null;
        Double lon = null;
        try {
            Uri uri = Uri.parse(url);
            String latString = uri.getQueryParameter("lat");
            String lonString = uri.getQueryParameter("lon");
            lat = Double.parseDouble(latString);
            lon = Double.parseDouble(lonString);
        } catch (Exception e) {
            Log.e(TAG, "Can not parse coordinates from link: " + url, e);
        }
        startActivity(PickAndPayActivity.getLaunchIntent(this, false, lat, lon));
    }

    @Override
    public void onLoginLink(String paginaRed, String url) {
        webview.reload();
        startActivityForResult(LoginActivity.getLaunchIntent(this, paginaRed, url), REQUEST_CODE_LOGIN);
    }

    @Override
    public void onBarcodeLink() {
        analyticsTrackBarcodeStart();

        // Without the camera permission the scanner starts later, from onRequestPermissionsResult,
        // once the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {

            Map<String, String> barcodeMap = new HashMap<>(5);
            barcodeMap.put("tipoPagina", "EPR_APP:Barcode Reader");
            barcodeMap.put("sezione", "EPR_APP:Barcode Reader");
            barcodeMap.put("openBarcodeReader", "1");
            barcodeMap.put("track_type", "page_view");
            barcodeMap.put("page_name", "EPR_APP:Barcode Reader:Open");
            scanBarcode();
        } else {
            String[] permissions = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onOpenSettings() {
        Intent intentSettings = new Intent(this, SettingsActivity.class);
        startActivity(intentSettings);
    }

    @Override
    public void onGoToPushLink() {
        if (!TextUtils.isEmpty(stringExtraUrl)) {
            webview.loadUrl("javascript:goToPush('" + safe(stringExtraUrl) + "')");
            stringExtraUrl = null;
        }
    }

    @Override
    public void onCardScanLink() {
        // The card scan requires expiry and CVV but not a postal code. Manual entry is suppressed
        // and the scanner's own logo is hidden. The result returns under REQUEST_CODE_CARD_SCAN.
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_INSTRUCTIONS, "La scansone avver\u00e0 in automatico,\n Postepay attualmente non supportato");
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        startActivityForResult(scanIntent, REQUEST_CODE_CARD_SCAN);
    }

    @Override
    public void onMenuLink() {
        // Opens the drawer on request from the page; the drawer is otherwise locked closed.
        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onPlayStoreLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Subscribe
    public void sendToken(String token) {
        Log.d(TAG, "Current page: " + webview.getUrl());
        Log.d(TAG, "Sending token via JS: " + token);
        try {
            webview.loadUrl("javascript:registerPushToken('" + token + "',0);");
        } catch (Exception e) {
            Log.e(TAG, "Can not send token via JS!", e);
        }
    }

    /**
     * True when at least one activity can handle the intent.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * On Huawei devices asks the user to add the app to the protected apps list.
     */
    private void ifHuaweiAlert() {
        final SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        final String saveIfSkip = "skipProtectedAppsMessage";
        // The skip flag is set permanently either when the system-manager activity cannot be
        // resolved or when the user ticks the checkbox.
        boolean skipMessage = settings.getBoolean(saveIfSkip, false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            // The dialog appears only when the vendor's system-manager activity exists on the
            // device. Otherwise the skip flag is saved so the lookup does not run again.
            if (isCallable(intent)) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setView(R.layout.res_hw_dialog)
                        .create();
                if (!isFinishing()) {
                    alertDialog.show();
                    Button button = alertDialog.findViewById(R.id.cancel);
                    if (button != null) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                    }
                    Button editPermissions = alertDialog.findViewById(R.id.edit_permission);
                    if (editPermissions != null) {
                        editPermissions.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                huaweiProtectedApps();
                            }
                        });
                    }
                    CheckBox checkBox = alertDialog.findViewById(R.id.check);
                    if (checkBox != null) {
                        // Each tick or untick is saved at once, so the dialog's last checkbox
                        // state decides whether it appears on the next launch.
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                editor.putBoolean(saveIfSkip, isChecked);
                                editor.apply();

                            }
                        });
                    }
                }
            } else {
                editor.putBoolean(saveIfSkip, true);
                editor.apply();
            }
        }
    }

    private void huaweiProtectedApps() {
        // Starts the system-manager activity with a shell "am start" command. From API 17, devices
        // can have several users, so the current user's serial is added. Launch failures are
        // ignored.
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    private String getUserSerial() {
        // Reads the current user's serial number through reflection. It returns an empty string
        // when the user service, the methods or the value are unavailable.
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    private void initRefreshLayout() {
        refreshLayout = findViewById(R.id.web_refresh);

        // The refresh spinner starts below the full header and travels one pull length further.
        // With toolbar 56, search 48 and progress 4 px, and a pull of 64, the offsets are 108 and
        // 172.
        int height = getResources().getDimensionPixelSize(R.dimen.bar_toolbar_height);
        height += getResources().getDimensionPixelSize(R.dimen.bar_search_layout_height);

        height += getResources().getDimensionPixelSize(R.dimen.bar_progress_height);
        int height2 = getResources().getDimensionPixelOffset(R.dimen.refresh_pull_length);
        height2 += height;
        refreshLayout.setProgressViewOffset(false, height, height2);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloading goes through openWebView so tracking parameters and redirects apply.
                // The spinner stops at once because the progress bar shows the page loading.
                reloadUrl();
                refreshLayout.setRefreshing(false);
            }
        });
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Refresh is locked whenever the app bar is not fully expanded, and unlocked once
                // it is again.
                if (verticalOffset == 0) {
                    clearRefreshLock(R.id.lock_offset_tag);
                } else {
                    setRefreshLock(R.id.lock_offset_tag);
                }
            }
        });

        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger-up, refresh is enabled only when no lock is held and the page is
                // scrolled to the top. Returning false leaves the touch to the WebView.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    refreshLayout.setEnabled(hasRefreshLock() ? false : v.getScrollY() == 0);
                }
                return false;
            }
        });
    }

    /**
     * JSON model whose "coverHeader" flag is a Boolean object, so null can mean the field was
     * absent.
     */
    public static class CoverHeaderRequest {
        @SerializedName("coverHeader")
        Boolean coverHeader = null;

        public Boolean getCoverHeader() {
            return coverHeader;
        }

        public void setCoverHeader(Boolean  coverHeader) {
            this.coverHeader = coverHeader;
        }
    }

    /**
     * Joins a base URL and a path without a double slash: "a/" and "/b" give "a/b", "a" and "b"
     * give "ab". If either argument is null, the plain concatenation runs, where Java renders null
     * as the text "null".
     */
    public String getFullUrlLogout(String phpLogoutParameter, String phpLogoutUrl){
        String result = "";
        if(phpLogoutParameter!=null && phpLogoutUrl!=null && phpLogoutParameter.endsWith("/") && phpLogoutUrl.startsWith("/") ) {
            result =  phpLogoutParameter + phpLogoutUrl.substring(1);
        }else{
            result =  phpLogoutParameter + phpLogoutUrl;
        }
        return result;
    }

    private void initNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        drawerTop = findViewById(R.id.drawer_top);
        drawerReturn = findViewById(R.id.drawer_return);
        drawerLogin = findViewById(R.id.drawer_login);
        drawerRegistration = findViewById(R.id.drawer_registration);
        drawerSeparator = findViewById(R.id.drawer_label);
        findViewById(R.id.drawer_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
            }
        });
        // In a submenu, the return row moves the adapter up one level.
        findViewById(R.id.drawer_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.goUp();
            }
        });
        findViewById(R.id.drawer_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://m.eprice.it/login.aspx");
                drawerLayout.closeDrawers();
            }
        });
        // The registration row goes through openWebView, which sends registration URLs to
        // RegistrationActivity instead of loading them.
        findViewById(R.id.drawer_registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://m.eprice.it/registrazione.aspx?pagred=");
                drawerLayout.closeDrawers();
            }
        });

        // The drawer is rebuilt each time it opens and each time it closes, so it reopens at the
        // top level with the current login state.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                updateDrawer();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                updateDrawer();
            }
        });

        drawerList.hasFixedSize();
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DrawerAdapter(this);
        // Stable ids let the list keep item views across resetItems calls.
        adapter.setHasStableIds(true);
        adapter.resetItems();
        adapter.setListener(new DrawerAdapter.ItemClickListener() {
            @Override
            public void onItemClicked(final String action, boolean isAction, boolean isExpandable) {
                // Action strings: the preference scheme, absolute http(s) URLs, site-relative
                // paths, and named native actions, in that order. Absolute URLs load directly and
                // skip openWebView's parameters and redirects. After any action except
                // preferences, the drawer closes.
                if (isAction) {
                    if (action.toLowerCase().startsWith("eprice://preference")) {
                        startActivityForResult(PreferencesActivity.newIntent(), REQUEST_CODE_PREFERENCES);
                        return;
                    }else if (action.toLowerCase(Locale.US).startsWith("http")) {
                        webview.loadUrl(action);
                    } else if (action.startsWith("/")) {
                        openWebView("https://m.eprice.it/" + action.substring(1));
                    } else {
                        switch (action) {
                            case "static_exit":
                                LogoutDialog.newInstace(new LogoutCallBack(WebViewActivity.this)).show(getSupportFragmentManager(), "logout");
                                break;
                            case "impostazioni-app":
                                SettingsActivity.startActivitySettings(WebViewActivity.this);
                                break;
                            case "pick-and-pay":
                                PickAndPayActivity.startActivityMaps(WebViewActivity.this);
                                break;
                            case "barcode-scanner":
                                onBarcodeLink();
                                break;
                            case "interests":
                                startActivityForResult(PreferencesActivity.newIntent(), REQUEST_CODE_PREFERENCES);
                             break;
                            default:
                                Toast.makeText(WebViewActivity.this, "Unknown action: " + action, Toast.LENGTH_SHORT).show();
                        }
                    }
                    drawerLayout.closeDrawers();
                } else {
                    // A non-action item enters or leaves a submenu by animating the header.
                    // Entering swaps the top header for the return row, which starts at the top
                    // header's height and transparent. Leaving grows the return row back to the
                    // top header's height. The item that is no longer needed is hidden when the
                    // animation ends.
                    if (drawerAnimator != null) {
                        drawerAnimator.cancel();
                    }
                    drawerAnimator = new AnimatorSet();
                    int returnH = getResources().getDimensionPixelSize(R.dimen.drawer_return_height);
                    int topH = getResources().getDimensionPixelSize(R.dimen.drawer_top_height);
                    drawerAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (!isExpandable) {
                                drawerReturn.getLayoutParams().height = topH;
                                drawerReturn.setAlpha(0.0f);
                                drawerReturn.setVisibility(View.VISIBLE);
                            } else {
                                drawerTop.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!isExpandable) {
                                drawerTop.setVisibility(View.GONE);
                            } else {
                                drawerReturn.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    drawerAnimator.play(isExpandable ? getHeightAnimator(drawerReturn, topH) : getHeightAnimator(drawerTop, returnH));
                    drawerAnimator.start();
                    drawerList.scrollToPosition(0);
                }
            }
        });
        drawerList.setAdapter(adapter);
        // Locked closed so it can't be swiped open. The menu button and onMenuLink open it
        // explicitly.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Rebuilds the drawer for the stored login state. A user counts as logged in only when the
     * preference says so and a user name is stored. The exit item is added to or removed from the
     * menu box so that logout only appears when logged in. The list then returns to its top level.
     */
    private void updateDrawer() {
        Log.d(TAG, "Drawer update");
        Box<MenuItem> menuBox = App.getMenuBox(this);

        if (new LoginPreference(App.getContext()).isUserLogged()
                && !TextUtils.isEmpty(mLoginPreference.getUserName())) {
            drawerLogin.setVisibility(View.GONE);
            drawerRegistration.setVisibility(View.GONE);
            drawerSeparator.setText(getString(R.string.drawer_hello_format, mLoginPreference.getUserName()));
            // Checking before put or remove means the box is written only when the exit item's
            // presence has to change.
            if (menuBox.get(MenuItem.EXIT_ITEM.getId()) == null) {
                menuBox.put(MenuItem.EXIT_ITEM);
            }
        } else {
            drawerLogin.setVisibility(View.VISIBLE);
            drawerRegistration.setVisibility(View.VISIBLE);
            drawerSeparator.setText(R.string.drawer_separator);
            if (menuBox.get(MenuItem.EXIT_ITEM.getId()) != null) {
                menuBox.remove(MenuItem.EXIT_ITEM.getId());
            }
        }

        hideKeyboard();

        drawerTop.setVisibility(View.VISIBLE);
        drawerReturn.setVisibility(View.GONE);
        adapter.resetItems();
        drawerList.scrollToPosition(0);
    }

    /**
     * Variant used right after a login attempt. The previous state is inferred from the login
     * row's visibility, and the item list is rebuilt only when that state changes. The greeting is
     * left blank because the user name may not be stored yet.
     */
    final void updateDrawer(boolean newIsLogged) {
        Log.d(TAG, "Drawer update");
        Box<MenuItem> menuBox = App.getMenuBox(this);
        boolean prevLogged = drawerLogin.getVisibility() != View.VISIBLE;

        if (!newIsLogged) {
            drawerLogin.setVisibility(View.VISIBLE);
            drawerRegistration.setVisibility(View.VISIBLE);
            drawerSeparator.setText(R.string.drawer_separator);
            if (menuBox.get(MenuItem.EXIT_ITEM.getId()) != null) {
                menuBox.remove(MenuItem.EXIT_ITEM.getId());
            }
        } else {
            drawerLogin.setVisibility(View.GONE);
            drawerRegistration.setVisibility(View.GONE);
            drawerSeparator.setText("");
            if (menuBox.get(MenuItem.EXIT_ITEM.getId()) == null) {
                menuBox.put(MenuItem.EXIT_ITEM);
            }
        }

        hideKeyboard();

        drawerTop.setVisibility(View.VISIBLE);
        drawerReturn.setVisibility(View.GONE);

        if (prevLogged != newIsLogged) {
            adapter.resetItems();
            drawerList.scrollToPosition(0);
        }

    }

    private void initSearch() {
        searchLayout = findViewById(R.id.bar_search_layout);
        searchBar = findViewById(R.id.bar_search);
        View searchButton = findViewById(R.id.bar_search_button);
        final View searchCancel = findViewById(R.id.bar_search_cancel);
        SearchAutoCompleteAdapter adapter = new SearchAutoCompleteAdapter(this);
        searchBar.setDropDownVerticalOffset(0);
        searchBar.setAdapter(adapter);
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && TextUtils.isEmpty(searchBar.getText())) {
                    searchBar.setText("");
                }
            }
        });
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(searchBar.getText())) {
                    searchBar.setText("");
                }
            }
        });
        // The arrow only copies a suggestion into the field, with the cursor at the end, so the
        // user can refine it before searching.
        adapter.setArrowListener(new SearchAutoCompleteAdapter.OnArrowListener() {
            @Override
            public void onArrowClicked(SearchItem item) {
                String text = item.getText();
                searchBar.setText(text);
                if (!TextUtils.isEmpty(text)) {
                    searchBar.setSelection(text.length());
                }
            }
        });
        searchBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A suggestion without a URL runs a search. One with a URL opens it: a leading "/"
                // or a bare path is joined to the site root, while an absolute http(s) URL loads
                // directly.
                SearchItem item = (SearchItem) parent.getItemAtPosition(position);
                if (TextUtils.isEmpty(item.getUrl())) {
                    searchViaTopBar(item);
                } else {
                    String path = item.getUrl();
                    if (path.startsWith("/")) {
                        openWebView("https://m.eprice.it/" + path.substring(1));
                    } else {
                        if (path.toLowerCase(Locale.US).startsWith("http")) {
                            webview.loadUrl(path);
                        } else {
                            openWebView("https://m.eprice.it/" + path);
                        }
                    }
                    searchBar.dismissDropDown();
                    hideKeyboard();
                }
            }
        });
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action is consumed only for the IME search action when text is
                // present. Otherwise returning false leaves the default editor handling in place.
                return actionId == EditorInfo.IME_ACTION_SEARCH &&
                        searchViaTopBar(searchBar.getText().toString());
            }
        });
        searchBar.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                searchCancel.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchBar.getText().toString();
                // With an empty field, the button focuses the field and forces the keyboard
                // instead of searching.
                if (TextUtils.isEmpty(text)) {
                    searchBar.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                } else {
                    searchViaTopBar(text);
                }
            }
        });
        searchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBar.setText("");
                searchBar.dismissDropDown();
                hideKeyboard();
            }
        });
    }

    /**
     * Returns false for empty text so that callers, such as the editor action, leave the event
     * unhandled.
     */
    private boolean searchViaTopBar(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        searchFor(text);
        searchBar.dismissDropDown();
        hideKeyboard();
        return true;
    }

    /**
     * A suggestion resolves in this order: direct target path, category search, keyword, and
     * finally display text. Each search form is also indexed, both in Firebase and in the local
     * index box, but only when the settings are already cached. For keyword "tv" with category
     * "42", the indexed title is "qs=tv&sp=42".
     */
    private boolean searchViaTopBar(SearchItem item) {
        if (item == null) {
            return false;
        }
        if (!TextUtils.isEmpty(item.getTu())) {
            searchForTu(item.getTu());
            searchBar.dismissDropDown();
            hideKeyboard();
            return true;
        } else if (!TextUtils.isEmpty(item.getNs())) {
            String kl = item.getKl() != null ? item.getKl() : "";
            searchFor(kl, item.getNs());
            searchBar.dismissDropDown();
            hideKeyboard();
            MenuResponse settings = SettingsManager.getSettingsNow();
            if (settings != null && !TextUtils.isEmpty(settings.getOk_url_voice())) {
                String url = "https://m.eprice.it/" + settings.getOk_url_voice() + kl + "&sp=" + item.getNs();
                FirebaseAppIndex.getInstance().update(Indexables.newSimple("qs=" + kl + "&sp=" + item.getNs(), url));
                App.getIndexBox(this).put(new IndexedItem(url, "qs=" + kl + "&sp=" + item.getNs()));
            }
            return true;
        } else if (!TextUtils.isEmpty(item.getKl())) {
            String kl = item.getKl();
            if (TextUtils.isEmpty(kl)) {
                return false;
            }
            searchFor(kl);
            searchBar.dismissDropDown();
            hideKeyboard();
            MenuResponse settings = SettingsManager.getSettingsNow();
            if (settings != null && !TextUtils.isEmpty(settings.getOk_url_voice())) {
                String url = "https://m.eprice.it/" + settings.getOk_url_voice() + kl;
                FirebaseAppIndex.getInstance().update(Indexables.newSimple(kl, url));
                App.getIndexBox(this).put(new IndexedItem(url, kl));
            }
            return true;
        } else {
            String text = item.getText();
            if (TextUtils.isEmpty(text)) {
                return false;
            }
            searchFor(text);
            searchBar.dismissDropDown();
            hideKeyboard();
            MenuResponse settings = SettingsManager.getSettingsNow();
            if (settings != null && !TextUtils.isEmpty(settings.getOk_url_voice())) {
                String url = "https://m.eprice.it/" + settings.getOk_url_voice() + text;
                FirebaseAppIndex.getInstance().update(Indexables.newSimple(text, url));
                App.getIndexBox(this).put(new IndexedItem(url, text));
            }
            return true;
        }
    }

    /**
     * Hides the keyboard only when a view holds focus; with nothing focused there is no window
     * token to pass.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void initFab() {
        fam = findViewById(R.id.fam);
        final View locker = findViewById(R.id.fab_locker);

        final Box<FabItem> fabBox = App.getFabBox(this);
        final Configs configs = App.getConfigs(this);
        // The menu stays hidden unless there are stored items and an image for the open state is
        // configured.
        if (fabBox.count() == 0 || TextUtils.isEmpty(configs.loadFabOpenImage())) {
            fam.setVisibility(View.GONE);
        } else {
            final ImageView fabIconOpen = fam.getMenuIconView();
            Picasso.with(this).load(configs.loadFabOpenImage())
                    .resizeDimen(R.dimen.fab_size_normal, R.dimen.fab_size_normal)
                    .centerInside()
                    .into(fabIconOpen);
            fam.setIconAnimated(false);
            fam.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
                @Override
                public void onMenuToggle(boolean opened) {

                    // Opening swaps the icon to the close image when one is configured, and
                    // closing restores the open image. While the menu is open, a locker view
                    // closes it on outside taps and pull-to-refresh is locked.
                    if (opened) {
                        Map<String, String> fabMap = new HashMap<>();
                        fabMap.put("tipoPagina", "EPR_APP:Floating Menu");
                        fabMap.put("sezione", "EPR_APP:Floating Menu");
                        fabMap.put("track_type", "page_view");
                        fabMap.put("page_name", "EPR_APP:Floating Menu:Open");
                    }
                    if (opened && !TextUtils.isEmpty(configs.loadFabCloseImage())) {
                        Picasso.with(WebViewActivity.this).load(configs.loadFabCloseImage())
                                .resizeDimen(R.dimen.fab_size_normal, R.dimen.fab_size_normal)
                                .centerInside()
                                .into(fabIconOpen);
                    } else if (!opened) {
                        Picasso.with(WebViewActivity.this).load(configs.loadFabOpenImage())
                                .resizeDimen(R.dimen.fab_size_normal, R.dimen.fab_size_normal)
                                .centerInside()
                                .into(fabIconOpen);
                    }

                    if (opened) {
                        locker.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fam.close(true);
                            }
                        });
                        setRefreshLock(R.id.lock_fab_tag);
                    } else {
                        locker.setOnClickListener(null);
                        locker.setClickable(false);
                        clearRefreshLock(R.id.lock_fab_tag);
                    }
                }
            });
            updateFabMenu();
        }
    }

    /**
     * Rebuilds the buttons from stored items, highest priority first and those without a priority
     * last. Logged-out users, meaning no stored name, only get items whose login field is the text
     * "0".
     */
    private void updateFabMenu() {
        final Box<FabItem> fabBox = App.getFabBox(this);
        fam.removeAllMenuButtons();
        QueryBuilder<FabItem> builder = fabBox.query()
                .order(FabItem_.priority, QueryBuilder.DESCENDING | QueryBuilder.NULLS_LAST);

        if (TextUtils.isEmpty(mLoginPreference.getUserName())) {
            builder.equal(FabItem_.requiredLogin, "0");
        }

        List<FabItem> items = builder.build().find();

        Log.d(TAG, "Got FAB items: " + items.size());
        for (final FabItem item : items) {
            FloatingActionButton fab = (FloatingActionButton) LayoutInflater.from(this)
                    .inflate(R.layout.item_fab, fam, false);
            fab.setLabelText(item.getTitle() + " ");
            // View ids must be ints, so the low 31 bits of the stored long id are kept: id 5 stays
            // 5, while larger ids wrap.
            fab.setId((int) (0x7FFFFFFF & item.getId()));
            fab.setTag(R.id.fab_action_tag, item.getAddress());
            fam.addMenuButton(fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(item.getTitle())) {
                        Map<String, String> fabMap = new HashMap<>();
                        fabMap.put("floatingMenuName", item.getTitle());
                        fabMap.put("clickFloatingMenu", "1");
                        fabMap.put("track_type", "link_action");
                        fabMap.put("page_name", "EPR_APP:Floating Menu:Opzione Click");
                    }
                    // Each button's action is kept in its tag. Actions are routed as in the
                    // drawer: absolute URLs load directly, "/" paths go through openWebView, and
                    // only the native barcode action is recognised by name.
                    String action = (String) v.getTag(R.id.fab_action_tag);
                    if (TextUtils.isEmpty(action)) {
                        Log.e(TAG, "Incorrect FAB action!");
                    } else {
                        if (action.toLowerCase(Locale.US).startsWith("http")) {
                            webview.loadUrl(action);
                        } else if (action.startsWith("/")) {
                            openWebView("https://m.eprice.it/" + action.substring(1));
                        } else {
                            switch (action) {
                                case "barcode-scanner-native":
                                    onBarcodeLink();
                                    break;
                                default:
                                    Toast.makeText(WebViewActivity.this, "Unknown FAB action: " + item,
                                            Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    fam.close(true);
                }
            });
            // The icon address is the stored base URL followed by the icon name, scaled to the
            // standard button size.
            Picasso.with(this).load(item.getIconURL() + item.getIconName())
                    .resizeDimen(R.dimen.fab_size_normal, R.dimen.fab_size_normal)
                    .centerInside()
                    .into(fab);
        }
    }

    private void initTopBar() {
        iconLogo = findViewById(R.id.bar_logo);
        iconLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://m.eprice.it/");
            }
        });

        iconBack = findViewById(R.id.bar_button_back);
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        iconMenu = findViewById(R.id.bar_button_menu);
        iconMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        iconLogin = findViewById(R.id.bar_button_login);
        iconLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login icon passes empty redirect and URL values to onLoginLink.
                onLoginLink("","");
            }
        });

        iconFavorite = findViewById(R.id.bar_button_star);
        iconFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favourites page path comes from the server settings, so the tap waits for
                // them.
                SettingsManager.getInstance(WebViewActivity.this).getSettings(WebViewActivity.this, new Response.Listener<MenuResponse>() {
                    @Override
                    public void onResponse(MenuResponse response) {
                        openWebView("https://m.eprice.it/" + response.getOk_url_starred());
                    }
                });
            }
        });
        iconFavorite.setBadgeColor(ContextCompat.getColor(this, R.color.bar_star_badge));

        // The cart button opens the cart page once the settings request answers, and its badge
        // gets its own colour.
        iconCart = findViewById(R.id.bar_button_cart);
        iconCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager.getInstance(WebViewActivity.this.getApplicationContext()).getSettings(WebViewActivity.this.getApplicationContext(), new Response.Listener<MenuResponse>() {
                    @Override
                    public void onResponse(MenuResponse response) {
                        openWebView("https://m.eprice.it//carrello.aspx");
                    }
                });
            }

        });
        iconCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager.getInstance(WebViewActivity.this).getSettings(WebViewActivity.this, new Response.Listener<MenuResponse>() {
                    @Override
                    public void onResponse(MenuResponse response) {
                        openWebView("https://m.eprice.it//carrello.aspx");
                    }
                });
            }
        });
        iconCart.setBadgeColor(ContextCompat.getColor(this, R.color.bar_cart_badge));
        // Both toolbar variants start in the normal state. drawTopBarCart switches to the cart
        // variant on the cart page.
        bar_title_cart = findViewById(R.id.bar_title_cart);
        cartToolbar = findViewById(R.id.cartToolbar);
        notCartToolbar = findViewById(R.id.notCartToolbar);
        cartToolbar.setVisibility(View.GONE);
        notCartToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the state reported by the page bridge. The back button hides on the home page or
     * when there is no history. Login and favourites icons swap on login. Badges show nothing for
     * a missing or zero count. isScrollable true locks the header expanded and disables refresh;
     * false lets it collapse and lifts that lock.
     */
    final void updateTopBar(boolean logged, final String favourites, final String cart, boolean isScrollable) {
        String currentUrl = webview.getUrl();
        boolean isHome = isUrlHome(currentUrl) || !webview.canGoBack();
        Log.d(TAG, "TopBar -- Home: " + isHome + " Logged in: " + logged + " Fav: " + favourites + " Cart: " + cart);
        iconLogo.setVisibility(View.VISIBLE);
        iconBack.setVisibility(isHome ? View.GONE : View.VISIBLE);
        iconMenu.setVisibility(View.VISIBLE);
        iconLogin.setVisibility(logged ? View.GONE : View.VISIBLE);
        iconFavorite.setVisibility(logged ? View.VISIBLE : View.GONE);
        iconCart.setVisibility(View.VISIBLE);

        iconFavorite.setText(TextUtils.isEmpty(favourites) || "0".equalsIgnoreCase(favourites)
                ? "" : favourites);
        // The tag is reset to "0" on every call and replaced only when a cart count is given. The
        // cart title therefore never reuses a stale count.
        iconCart.setTag("0");

        if (!TextUtils.isEmpty(cart)) {
            iconCart.setText("0".equalsIgnoreCase(cart) ? "" : cart);
            String numeroProdotti = TextUtils.isEmpty(cart) ? "0" : cart;
            iconCart.setTag(numeroProdotti);
            bar_title_cart.setText(getResources().getString(R.string.carrello));
            drawTopBarCart(currentUrl);
        }

        if (isScrollable) {
            lockToolbarScrolling();
            setRefreshLock(R.id.lock_refresh_tag);
        } else {
            unlockToolbarScrolling();
            clearRefreshLock(R.id.lock_refresh_tag);
        }
    }

    /**
     * On the cart page, the normal toolbar is swapped for the cart toolbar with a back button. The
     * title comes from paired resource arrays: the first key found in the lowercased URL selects
     * the value at the same index, with {0} replaced by the cart count. For example, "Cart ({0})"
     * with count "3" gives "Cart (3)".
     */
    private void drawTopBarCart(String currentUrl) {
        if (currentUrl != null && (currentUrl.toLowerCase().contains("carrello2017.aspx".toLowerCase()))) {
            lockToolbarScrolling();
            notCartToolbar.setVisibility(View.GONE);
            cartToolbar.setVisibility(View.VISIBLE);
            iconMenu.setVisibility(View.GONE);
            iconBack.setVisibility(View.VISIBLE);
            String [] keyArray=getResources().getStringArray(R.array.cart_routes_keys);
            bar_title_cart.setText(getResources().getString(R.string.carrello));
            if (keyArray!=null){
                for(int i=0;i<keyArray.length;i++){
                    // Keys are not lowercased, so only lowercase keys can match. If the value
                    // lookup fails, the default title stays and the loop tries the next key.
                    if(currentUrl.toLowerCase().contains(keyArray[i])){
                        String numeroProdotti = (iconCart.getTag() != null) ? iconCart.getTag().toString() : "0";
                        try{
                            String [] valueArray=getResources().getStringArray(R.array.cart_routes_values);
                            String value=valueArray[i].replaceAll("\\{0\\}",numeroProdotti);
                            bar_title_cart.setText(value);
                            break;
                        }catch(Exception e){
                        }
                    }
                }
            }


        } else {
            notCartToolbar.setVisibility(View.VISIBLE);
            cartToolbar.setVisibility(View.GONE);
            iconMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fits the header to the page. The configured headerless pages, matched in the path without
     * its query and ignoring case, fade the bars out and then collapse them. Searchless pages and
     * the cart page keep only the toolbar. All other pages expand the bars first and then fade
     * them in.
     */
    private void updateHeaderVisibility(String url) {
        if (!TextUtils.isEmpty(url)) {
            String path = url;
            if (path.contains("?")) {
                path = path.substring(0, path.indexOf("?"));
            }
            path = path.toLowerCase();

            boolean hideAll = false;
            for (String end : App.getConfigs(this).loadHeaderlessPages()) {
                if (!TextUtils.isEmpty(end) && path.contains(end.toLowerCase())) {
                    hideAll = true;
                    break;
                }
            }

            if (headerAnimator != null) {
                headerAnimator.cancel();
            }

            int refreshH = getResources().getDimensionPixelOffset(R.dimen.refresh_pull_length);
            int height = getResources().getDimensionPixelSize(R.dimen.bar_progress_height);

            if (!hideAll) {
             // The cart test uses the full URL with its original case, unlike the page lists,
             // which are matched against the lowercased path.
             boolean carrello =    url.contains("carrello2017.aspx");

                boolean hideSearch = false;
                for (String end : App.getConfigs(this).loadSearchlessPages()) {
                    if (!TextUtils.isEmpty(end) && path.contains(end.toLowerCase())) {
                        hideSearch = true;
                        break;
                    }
                }
                if(carrello)
                    hideSearch = true;

                height += getResources().getDimensionPixelSize(R.dimen.bar_toolbar_height);

                if (!hideSearch) {
                    height += getResources().getDimensionPixelSize(R.dimen.bar_search_layout_height);
                }
                headerAnimator = new AnimatorSet();
                headerAnimator.play(getHeightAnimator(toolbar, getResources().getDimensionPixelSize(R.dimen.bar_toolbar_height)))
                        .with(getHeightAnimator(searchLayout, hideSearch ? 0 : getResources().getDimensionPixelSize(R.dimen.bar_search_layout_height)))
                        .before(getAlphaAnimator(toolbar, 1.0f))
                        .before(getAlphaAnimator(searchLayout, hideSearch ? 0.0f : 1.0f));
                headerAnimator.start();
            } else {
                headerAnimator = new AnimatorSet();
                headerAnimator.play(getAlphaAnimator(searchLayout, 0.0f))
                        .with(getAlphaAnimator(toolbar, 0.0f))
                        .before(getHeightAnimator(searchLayout, 0))
                        .before(getHeightAnimator(toolbar, 0));
                headerAnimator.start();
            }

            // The refresh spinner's offsets follow the visible header height. For a toolbar-only
            // page, it starts at progress plus toolbar height.
            refreshLayout.setProgressViewOffset(false, height, refreshH + height);
            drawTopBarCart(url);
        }
    }

    /**
     * Variant driven by flags: searchOnly true collapses both bars, and otherwise urlHome decides
     * whether the search bar is hidden. Spinner offsets are adjusted the same way as in the
     * URL-based version.
     */
    private void updateHeaderVisibility(boolean searchOnly, boolean urlHome) {
        if (headerAnimator != null) {
            headerAnimator.cancel();
        }

        Resources res = getResources();
        int refreshH = res.getDimensionPixelOffset(R.dimen.refresh_pull_length);
        int height = res.getDimensionPixelSize(R.dimen.bar_progress_height);

        if (searchOnly) {
            headerAnimator = new AnimatorSet();
            headerAnimator.play(getAlphaAnimator(searchLayout, 0.0f))
                    .with(getAlphaAnimator(toolbar, 0.0f))
                    .before(getHeightAnimator(searchLayout, 0))
                    .before(getHeightAnimator(toolbar, 0));
            headerAnimator.start();
        } else {
            height += res.getDimensionPixelSize(R.dimen.bar_toolbar_height);

            if (!urlHome) { height += res.getDimensionPixelSize(R.dimen.bar_search_layout_height); }
            headerAnimator = new AnimatorSet();
            headerAnimator.play(getHeightAnimator(toolbar, getResources().getDimensionPixelSize(R.dimen.bar_toolbar_height)))
                    .with(getHeightAnimator(searchLayout, !urlHome ? getResources().getDimensionPixelSize(R.dimen.bar_search_layout_height) : 0))
                    .before(getAlphaAnimator(toolbar, 1.0f))
                    .before(getAlphaAnimator(searchLayout, !urlHome ? 1.0f : 0.0f));
            headerAnimator.start();
        }

        refreshLayout.setProgressViewOffset(false, height, refreshH + height);
    }

    /**
     * Animates the layout height from the current measured height to the target over 200 ms,
     * requesting a layout on each frame. The start height is read when the animator is built, so a
     * view not yet measured starts from 0.
     */
    private Animator getHeightAnimator(final View view, int toH) {
        int fromH = view.getMeasuredHeight();
        ValueAnimator animator = ValueAnimator.ofInt(fromH, toH);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        return animator;
    }

    /**
     * Fades from the view's current alpha to the target over 200 ms, so an interrupted fade
     * continues from where it stopped.
     */
    private Animator getAlphaAnimator(View view, float toA) {
        float from = view.getAlpha();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", from, toA);
        animator.setDuration(200);
        return animator;
    }

    /**
     * Runs off the UI thread. It reads the push extras and the deep link, marks the first start as
     * done, and then runs the requested search or opens the home page. openWebView and searchFor
     * both move the actual page load back to the UI thread.
     */
    private void start(final Intent intent) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != intent) {
                    if(intent.getBooleanExtra("IS_FROM_PUSH",false)){
                        Map<String, String> notifyMap = new HashMap<>(4);
                        notifyMap.put("tipoNotifica", intent.getStringExtra("TYPE_FOR_ANALYTICS"));
                        notifyMap.put("nomeNotifica", intent.getStringExtra("NAME_FOR_ANALYTICS"));
                        notifyMap.put("clickNotifica", "1");
                        notifyMap.put("track_type", "page_view");
                    }
                    stringExtraUrl = intent.getStringExtra(EXTRA_URL);
                    Log.i(TAG, "stringExtraUrl: " + stringExtraUrl);
                }

                mLoginPreference.setFirstStart(false);

                if (intent != null && !TextUtils.isEmpty(intent.getStringExtra(EXTRA_SEARCH))) {
                    searchFor(intent.getStringExtra(EXTRA_SEARCH));
                } else {
                    LoginPreference loginPreference = new LoginPreference(getApplicationContext());
                    GenericLoginRequest genericLoginPreference = loginPreference.getGenericLoginRequest();
                    if (loginPreference.isAutologinOn() && genericLoginPreference != null) {
                        loginPreference.isUserLogged();
                    }
                    // The home URL gets an app-version query parameter. openWebView swaps it for
                    // the pending deep link when one is set.
                    openWebView(mUrlHome + "?_v=4.0.36");
                }
            }
        });
        thread.start();
    }

    /**
     * Replays a stored login with the default redirect and no extra request parameters. Failures
     * are only logged.
     */
    private void validateGenericLogin(GenericLoginRequest genericLoginRequest) {
        try {
            validatePostLogin(genericLoginRequest.getEmail(), genericLoginRequest.getPassword(), "", genericLoginRequest.getSocial(), genericLoginRequest.getSocialToken(), "");
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

    /**
     * The pick-and-pay link takes precedence over the location link. The only-pick extra uses the
     * same key name as PickAndPayActivity.
     */
    private void startNavigationFromIntent(Intent intent) {
        String startNavigationLink = intent.getStringExtra(EXTRA_LOCATION);
        String endNavigationLink = intent.getStringExtra(EXTRA_PICK_PAY);
        boolean onlyPick = intent.getBooleanExtra("onlyPick:PickAndPayActivity", false);
        Log.i(TAG, "stringExtraLocation: " + startNavigationLink);

        if (!TextUtils.isEmpty(endNavigationLink)) {
            startActivity(PickAndPayActivity.getLaunchIntent(WebViewActivity.this, false, endNavigationLink, onlyPick, null));
        } else {
            onNavigationLink(startNavigationLink);
        }
    }

    /**
     * Reads the bundled asset line by line, joined without newlines, which JSON allows, and logs
     * its "analytics" entry. A missing file, read errors and bad JSON are each logged without
     * stopping startup.
     */
    private void checkAdbMobileConfig() {
        String path = "ADBMobileConfig.json";
        AssetManager assets = getAssets();
        String result = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(path)))) {
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            result = builder.toString();
            JSONObject jsonObject = new JSONObject(result);
            String analytics = jsonObject.getString("analytics");
            Log.i(TAG, "[info] ADBMobileConfig.json: " + analytics);
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "[info] ADBMobileConfig.json not found: " + ex.toString());
        } catch (IOException ex) {
            Log.e(TAG, "[info] Can not read file " + path + ": " + ex.toString());
        } catch (JSONException ex) {
            Log.e(TAG, "Incorrect JSON: " + result);
        }

    }

    /**
     * The exit prompt depends on the cart badge text, which updateTopBar leaves empty for zero. A
     * badge showing items offers a login or closing; otherwise the activity finishes at once.
     */
    private void showAlertOrExit() {
        String numeroProdotti = (iconCart != null && null != iconCart.getText()) ? iconCart.getText() : null;
        if (!TextUtils.isEmpty(numeroProdotti) && !"0".equalsIgnoreCase(numeroProdotti)) {
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.exit_alert_message)
                        .setPositiveButton(R.string.exit_alert_login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onLoginLink("", null);
                            }
                        })
                        .setNegativeButton(R.string.exit_alert_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        } else {
            finish();
        }
    }


    /**
     * True for the site root, "index.aspx", or a root followed by the visitor query parameter, on
     * a host of "m" with an optional digit and an optional "pre" prefix, over http or https. It is
     * also true for any URL equal to mUrlHome ignoring case. A cart page, for example, does not
     * match.
     */
    private boolean isUrlHome(String url){
        if (TextUtils.isEmpty(url)) return false;
        Pattern p = Pattern.compile("^(http|https)://(pre.*\\.)?m[0-9]?\\.eprice\\.it/?((index\\.aspx|\\?sc_visitor=).*)?$");
        Matcher matcher = p.matcher(url);
       boolean isMatching = matcher.find() || url.equalsIgnoreCase(mUrlHome);
        Log.i(TAG, "[info] isUrlHome url: " + url);
        Log.i(TAG, "[info] isUrlHome isMatching: " + isMatching);

        return isMatching;
    }

    /**
     * Only http(s) URLs whose host, compared ignoring case, is the site's domain itself or ends in
     * a dot followed by that domain count as app URLs. A host that only ends in the domain's
     * letters, without the dot, does not count.
     */
    private boolean isAppUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
        host = host.toLowerCase(Locale.US);
        return host.equals("eprice.it") || host.endsWith(".eprice.it");
    }

    /**
     * Drops the query. A "?" at index 0 is left in place, because only positive indexes cut the
     * string.
     */
    private String dropParams(String url) {
        int questionMarkIndex = url.indexOf("?");
        if (questionMarkIndex > 0) {
            url = url.substring(0, questionMarkIndex);
        }
        return url;
    }

    private void initWebView() {
        // JavaScript, DOM storage, geolocation and script-opened windows are enabled before the
        // bridges are added and any URL loads.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        setJsInterface();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        }
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Each origin's geolocation request is granted for the current session, without
                // the choice being stored.
                callback.invoke(origin, true, false);
            }
        });

        webview.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url,
                                        String userAgent,
                                        String contentDisposition,
                                        String mimetype,
                                        long contentLength) {

                try {
                    onDownload(url, mimetype);
                } catch (Exception e) {
                    Log.e(TAG, "Can not download: " + url, e);
                }
            }
        });
        // Geolocation permissions are kept in the app's files directory.
        String databasePath = webview.getContext().getFilesDir().getPath();
        webview.getSettings().setGeolocationDatabasePath(databasePath);
        setUserAgent();
        // The user agent and the cookie are set before the interceptor is attached, so the first
        // request already carries them.
        setHeaderCookie();
        interceptor = new WebViewInterceptor(this);
        webview.setWebViewClient(interceptor);

    }

    private void setJsInterface() {
        WebApiInterface apiInterceptor = new WebApiInterface(this);
        webview.addJavascriptInterface(apiInterceptor, "Eprice");
        // The page calls this bridge with a callback name and a result; only "androidMessage" is
        // handled. The JSON object is cut from the first "{" to the last "}" of the result. The
        // user counts as logged in when the flag is set or an email is present. UI updates are
        // posted to the main thread because bridge calls arrive on another thread.
        JsInterface jsInterface = new JsInterface((callback, result) -> {
            if (!"androidMessage".equals(callback)) return;
            JsMessage message = App.getGsonInstance().fromJson(result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1), JsMessage.class);
            mLoginPreference.setCryptId(message.getCryptId());
            final boolean logged = message.isLoggedIn() || (message.getUserInfo() != null && !TextUtils.isEmpty(message.getUserInfo().getEmail()));
            mLoginPreference.setUserIsLogged(logged);
            final String cart = message.getCartInfo() != null ? message.getCartInfo().getNumber() : null;
            runOnUiThread(() -> {
                if (!TextUtils.isEmpty(cart)) cartCount = cart;
                updateTopBar(logged, message.getFavInfo() != null ? message.getFavInfo().getNumber() : null, cart, message.isStickyButton());
            });
        });
        webview.addJavascriptInterface(jsInterface, "Android");
    }

    /**
     * Each lock lives under its own view tag, so the refresh, offset and menu locks are
     * independent. Setting one disables refresh at once, while clearing one does not re-enable it;
     * the next finger-up re-evaluates.
     */
    private void setRefreshLock(int tagView) {
        refreshLayout.setTag(tagView, LOCK_REFRESH);
        refreshLayout.setEnabled(false);
    }

    private void clearRefreshLock(int tagView) {
        refreshLayout.setTag(tagView, null);
    }

    /**
     * Refresh stays blocked while any of the three locks is held.
     */
    private boolean hasRefreshLock() {
        boolean top = refreshLayout.getTag(R.id.lock_refresh_tag) != null;
        boolean position = refreshLayout.getTag(R.id.lock_offset_tag) != null;
        boolean fab = refreshLayout.getTag(R.id.lock_fab_tag) != null;
        return top || position || fab;
    }

    /**
     * Indexes a page in Firebase and in the local index box, but only when both the title and the
     * URL are non-empty.
     */
    private void addPageToIndex(String title, String url) {
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
            Log.d(TAG, "Adding to index: " + title);
            FirebaseAppIndex.getInstance().update(Indexables.newSimple(title, url));
            App.getIndexBox(this).put(new IndexedItem(url, title));
        }
    }

    private void setUserAgent() {
        // Appends the app's marker to the WebView's default agent once, when the WebView is set
        // up, so the site can recognise requests from the app.
        String userAgent = webview.getSettings().getUserAgentString() + " it.elsavio.ecommerce.eprice VersionApp:4.0.36;";
        Log.i("User Agent: ", userAgent);
        webview.getSettings().setUserAgentString(userAgent);
    }

    private String getUserAgent() {
        return webview.getSettings().getUserAgentString();
    }

    /**
     * An empty argument falls back to the default agent plus the app marker. Any other value
     * replaces the agent as given.
     */
    private void _setUserAgent(String userAgent) {
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = webview.getSettings().getUserAgentString() + " it.elsavio.ecommerce.eprice VersionApp:4.0.36;";
            Log.i("User Agent: ", userAgent);
            webview.getSettings().setUserAgentString(userAgent);
        } else {
            Log.i("User Agent: ", userAgent);
            webview.getSettings().setUserAgentString(userAgent);
        }
    }

    /**
     * When the named cookie already exists, it is overwritten with the value 0 for the site.
     */
    private void setHeaderCookie() {
        String cookiesString = CookieManager.getInstance().getCookie("https://m.eprice.it/");
        if (cookiesString != null && cookiesString.contains("rmHe")) {
            CookieManager.getInstance().setCookie("https://m.eprice.it/", "rmHe=0;");
        }
    }

    private void unlockToolbarScrolling() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Scroll flags are restored only when they are currently cleared, so an already-unlocked
        // toolbar is not laid out again.
        if (params.getScrollFlags() == 0) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            toolbar.setLayoutParams(params);
        }
    }

    private void lockToolbarScrolling() {
        // The app bar is expanded first, and the scroll flags are cleared 300 ms later. The delay
        // lets the header finish expanding before it stops collapsing, so it is never frozen half
        // hidden.
        appbar.setExpanded(true);
        appbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                params.setScrollFlags(0);
                toolbar.setLayoutParams(params);
            }
        }, 300);
    }

    /**
     * Returns the SessionID cookie value up to the next ";": "a=1; SessionID=XYZ; b=2" gives
     * "XYZ". It returns null when the cookie is missing.
     */
    private String getUserIdCookie() {
        String cookiesString = CookieManager.getInstance().getCookie("https://m.eprice.it/");
        String res = null;
        if (!TextUtils.isEmpty(cookiesString) && cookiesString.contains("SessionID=")) {
            res = cookiesString.substring(cookiesString.indexOf("SessionID="));
            res = res.substring("SessionID=".length());
            if (res.contains(";")) {
                res = res.substring(0, res.indexOf(";"));
            }

        }
        return res;
    }

    private void onDownload(String url, String mimetype) {
        Log.d(TAG, "Downloading (" + mimetype + ") " + url);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The file name is the last path segment, except for order documents. After a
        // "PersonalAreaOrder" segment, the next segment names the file:
        // ".../PersonalAreaOrder/123" gives "order_123.pdf". With no name, "download.pdf" is used.
        String name = uri.getLastPathSegment();
        List<String> paths = uri.getPathSegments();
        int size = paths.size();
        boolean foundSuborder = false;
        for (int i = 0; i < size; i++) {
            String path = paths.get(i);
            if (foundSuborder) {
                name = "order_" + path + ".pdf";
                break;
            }
            if (path.equalsIgnoreCase("PersonalAreaOrder")) {
                foundSuborder = true;
            }
        }

        // Files go to the app's external files directory. The "in progress" message appears only
        // once the request has been queued.
        request.setDestinationUri(Uri.fromFile(new File(getExternalFilesDir(null), TextUtils.isEmpty(name) ? "download.pdf" : name)));
        if (!TextUtils.isEmpty(mimetype)) {
            request.setMimeType(mimetype);
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.enqueue(request);
            if (!isFinishing()) {
                Toast.makeText(this, "Download in corso", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adds the visitor parameter when it is missing, then the advertising ID and, when withTrack
     * is true, the no-track flag. The "&" separator is used when the URL already has a query or
     * contains "/s/". The advertising-ID lookup blocks and may not run on the main thread, which
     * is why openWebView calls this method on a worker thread.
     */
    private String addDeviceGuid(String url, String value, boolean withTrack) {
        final String originalUrl = url;
        if (!url.contains("sc_visitor")) {
            if (url.contains("?") || url.contains("/s/")) {
                url = url + "&sc_visitor=" + value;
            } else {
                url = url + "?sc_visitor=" + value;
            }
            // When the URL being extended is the home URL, the home URL is updated too, so
            // isUrlHome's equality test keeps matching it.
            if (originalUrl.equals(mUrlHome)) {
                mUrlHome = url;
            }
        }
        if (!url.contains("device_gaid")) {
            AdvertisingIdClient.Info adInfo = null;

            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).
                Log.e(TAG, "Can nog get ad ID!", e);
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                Log.e(TAG, "Can nog get ad ID, Play Services are not available!", e);
            } catch (GooglePlayServicesRepairableException e) {
                // Encountered a recoverable error connecting to Google Play services.
                Log.e(TAG, "Can nog get ad ID, Play Services error!", e);
            }

            // Without an advertising ID, neither the device parameter nor the no-track flag is
            // added.
            if (adInfo != null) {
                String deviceId = adInfo.getId();
                if (url.contains("?") || url.contains("/s/")) {
                    url = url + "&device_gaid=" + deviceId;
                } else {
                    url = url + "?device_gaid=" + deviceId;
                }

                if (withTrack) {
                    if (url.contains("?") || url.contains("/s/")) {
                        url = url + "&track=no";
                    } else {
                        url = url + "?track=no";
                    }
                }

                if (originalUrl.equals(mUrlHome)) {
                    mUrlHome = url;
                }
            }
        }
        return url;
    }

   final void openWebView(String path) {
       // Registration URLs, matched case-sensitively, never load in the WebView;
       // RegistrationActivity opens instead and reports back under REQUEST_CODE_LOGIN.
       if(path.contains("registrazione.aspx")) {
           Intent intent = RegistrationActivity.getLaunchIntent(this.getApplicationContext(), webview.getUrl(), null);
           startActivityForResult(intent, REQUEST_CODE_LOGIN);
           return;
       }
       // A pending deep link replaces whatever was asked for. A non-site link is handed to an
       // external app and nothing loads.
       if (this.stringExtraUrl != null) {
            path = this.stringExtraUrl;
            this.stringExtraUrl = null;
            if (!isAppUrl(path)) {
                onOpenUrlLink(path);
                return;
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        final String openPath = path;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The parameters are added off the UI thread because of the advertising-ID lookup.
                // The one-element array lets the UI runnable rewrite the URL.
                final String[] urlPath = {addDeviceGuid(openPath, "", false)};
                WebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                        try {
                            Uri url = Uri.parse(urlPath[0]);
                            // Login pages open LoginActivity with the redirect page, read as
                            // "pagred" or "pagRed", and the full URL. Barcode-search pages get
                            // barcode=1 appended. When the URL has no path segment,
                            // getLastPathSegment returns null, and the exception is caught so the
                            // URL still loads unchanged.
                            if (url.getLastPathSegment().equalsIgnoreCase("login.aspx") || url.getLastPathSegment().equalsIgnoreCase("login.asp")) {
                                String pagRed = url.getQueryParameter("pagred");
                                pagRed = TextUtils.isEmpty(pagRed)?url.getQueryParameter("pagRed"):pagRed;
                                Intent intent = LoginActivity.getLaunchIntent(WebViewActivity.this.getApplicationContext(), pagRed, urlPath[0]);
                                startActivityForResult(intent, REQUEST_CODE_LOGIN);
                                return;
                            } else if (url.getLastPathSegment().equalsIgnoreCase("qrsearch.aspx") || url.getLastPathSegment().equalsIgnoreCase("qrsearch.asp")) {
                                if (urlPath[0] != null) {
                                    if (urlPath[0].contains("?")) {
                                        urlPath[0] = urlPath[0] + "&barcode=1";
                                    }else{
                                        urlPath[0] = urlPath[0] + "?barcode=1";
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Log.i(TAG, "[info] Open webview url: " + urlPath[0]);
                        webview.loadUrl(urlPath[0]);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Ends the current view action and, for an http(s) URL, starts a new one, titled with the
     * WebView's current title or with the URL when the title is empty.
     */
    private void logNextPageView(String nextUrl) {
        String title = webview.getTitle();
        Log.d(TAG, "[LOG] Next page view: " + title);
        if (lastAction != null) {
            FirebaseUserActions.getInstance().end(lastAction);
        }
        if (!TextUtils.isEmpty(nextUrl) && nextUrl.toLowerCase().startsWith("http")) {
            lastAction = Actions.newView(TextUtils.isEmpty(title) ? nextUrl : title, nextUrl);
            FirebaseUserActions.getInstance().start(lastAction);
        } else {
            lastAction = null;
        }
    }

    private void reloadUrl() {
        // Reloads through openWebView so parameters and redirects apply again. With no current
        // URL, the home page is opened.
        openWebView(webview.getUrl() != null ? webview.getUrl() : mUrlHome);
    }

    /**
     * Reports a scanned card to the page by dispatching a custom DOM event with the card fields in
     * its detail. Each value is escaped for a single-quoted string, and the non-breaking spaces
     * only format the script text.
     */
    private void setCreditCard(String numeroCarta, String nomeCarta, String scadenzaMese, String scadenzaAnno, String CVV) {
        String javascript = "(function(){ \n";
        javascript += "var myEvent = new CustomEvent(\"elsavio:card_read\",\n\u00a0{\u00a0\u00a0\u00a0detail: {\n" +
                "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0cardNumber:'" + safe(numeroCarta) + "', " +
                "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0month:'" + safe(scadenzaMese) + "', " +
                "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0year:'" + safe(scadenzaAnno) + "', " +
                "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0cvv:'" + safe(CVV) + "', " +
                "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0cardHolder:'" + safe(nomeCarta) + "' " +
                "\u00a0\u00a0\u00a0\u00a0}}); \n";

        javascript += "document.dispatchEvent(myEvent); \n";

        javascript += "return true;})()";

        webview.loadUrl("javascript:" + javascript);

    }

    /**
     * The results URL is the settings path plus the URL-encoded term, joined to the site root. It
     * is built after the settings arrive and on the UI thread. With a settings path of "s?q=" and
     * the term "smart tv", the path part becomes "s?q=smart%20tv".
     */
    private void searchFor(String term) {
        SettingsManager.getInstance(this).getSettings(this, new Response.Listener<MenuResponse>() {
            @Override
            public void onResponse(final MenuResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = response.getOk_url_voice() + Uri.encode(term);
                        openWebView("https://m.eprice.it/" + url);
                        drawerLayout.closeDrawers();
                    }
                });
            }
        });
    }

    /**
     * Same as the one-term search, with the category appended as "&sp=" followed by the category
     * value, which is not encoded.
     */
    private void searchFor(String term, final String nextResponse) {
        SettingsManager.getInstance(this).getSettings(this, new Response.Listener<MenuResponse>() {
            @Override
            public void onResponse(final MenuResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = response.getOk_url_voice() + Uri.encode(term) + "&sp=" + nextResponse;
                        openWebView("https://m.eprice.it/" + url);
                        drawerLayout.closeDrawers();
                    }
                });
            }
        });
    }

    /**
     * Joins a target path to the site root, dropping a leading "/", opens it, closes the drawer
     * and returns the URL; a null path returns null.
     */
    private String searchForTu(String path) {
        if (path == null) return null;
        String url = path.startsWith("/") ? ("https://m.eprice.it/" + path.substring(1)) : ("https://m.eprice.it/" + path);
        openWebView(url);
        drawerLayout.closeDrawers();
        return url;
    }

    /**
     * The overlay hides itself after six seconds, whether or not the page has reacted by then.
     */
    private void showOrderSpinner() {
        if (orderSpinner != null) {
            orderSpinner.setVisibility(View.VISIBLE);
            orderSpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (orderSpinner != null) {
                        orderSpinner.setVisibility(View.GONE);
                    }
                }
            }, 6000);
        }
    }

    /**
     * Calls the page's RedirectAfterPick function with ten quoted arguments. For lockers, the
     * fixed identifier goes in the second position and the store code moves to the eighth; other
     * stores leave the eighth empty. The store must not be null.
     */
    private void uploadSelectedStore(DetailedStoreModel store, String basketId, String sku) {
        if (webview != null) {
            String format = "javascript:RedirectAfterPick('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s');";
            String javascript = String.format(Locale.US,
                    format,
                    safe(basketId), store.isLocker() ? "452033d6-77f4-470e-84b8-a72732a9785a" : safe(store.getCodiceEsterno()),
                    safe(store.getNome()), safe(store.getStreet()), safe(store.getCity()), safe(store.getCap()),
                    safe(store.getProvince()), store.isLocker() ? safe(store.getCodiceEsterno()) : "",
                    safe(store.getCap()), safe(sku));
            Log.d(TAG, "Reporting the store selection: " + javascript);
            webview.loadUrl(javascript);
        }
    }

    /**
     * Clears every WebView cookie and flushes the change through the cookie sync manager.
     */
    final void removeCookies() {
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }


    /**
     * Once the user has dismissed the prompt with cancel, it never shows again. OK turns on push
     * globally and for orders and ads. Both buttons set the skip-post-login flag for POST_LOGIN
     * prompts. The labels are set after show(), because the dialog's views only exist once it is
     * shown.
     */
    private void showNotificationDialog(final String message,final String positiveMessage,final String negativeMessage,final SHOW_NOTIFICATION_DIALOG_TYPE dialogActionType) {

        analyticsTrackBarcodeStart();
        PushPreference pushPreference = new PushPreference(getApplicationContext());
        if (pushPreference.isPushDialogShowed()) {
            return;
        }
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(WebViewActivity.this, R.style.CustomDialog)
                            .setView(R.layout.res_notification_dialog)
                            .create();
                    if (!isFinishing()) {
                        alertDialog.show();
                        View cancel = alertDialog.findViewById(R.id.notification_cancel);
                        if (cancel != null) {

                            cancel.setOnClickListener(v -> {
                                PushPreference pushPreference = new PushPreference(getApplicationContext());
                                pushPreference.setPushDialogShowed(true);
                                if (dialogActionType.equals(SHOW_NOTIFICATION_DIALOG_TYPE.POST_LOGIN)) {

                                    mPushPreference = new PushPreference(WebViewActivity.this);
                                    mPushPreference.setSkipPushLogin(true);
                                }
                                alertDialog.dismiss();
                            });
                        }
                        View ok = alertDialog.findViewById(R.id.notification_ok);
                        if (ok != null) {
                            ok.setOnClickListener(v -> {

                                if (dialogActionType.equals(SHOW_NOTIFICATION_DIALOG_TYPE.POST_LOGIN)) {
                                    mPushPreference = new PushPreference(WebViewActivity.this);
                                    mPushPreference.setSkipPushLogin(true);
                                }

                                Appoxee.instance().setPushEnabled(true);

                                mPushPreference.setPushOrders(true);
                                mPushAdsPreference.setPushAds(true);
                                alertDialog.dismiss();
                            });
                        }

                        View notMessage = alertDialog.findViewById(R.id.title);
                        if (notMessage != null && notMessage instanceof TextView) {
                            ((TextView)notMessage).setText(message);
                        }

                        View notOkMessage = alertDialog.findViewById(R.id.notification_ok);
                        if (notOkMessage != null && notOkMessage instanceof TextView) {
                            ((TextView)notOkMessage).setText(positiveMessage);
                        }

                        View notCanMessage = alertDialog.findViewById(R.id.notification_cancel);
                        if (notCanMessage != null && notCanMessage instanceof TextView) {
                            ((TextView)notCanMessage).setText(negativeMessage);
                        }

                    }
                }
            });
        }
    }
    /**
     * The scanner returns the code through getScanResultIntent, under REQUEST_CODE_BARCODE.
     */
    private void scanBarcode() {
        Intent scanIntent = new Intent(this, ScanActivity.class);
        startActivityForResult(scanIntent, REQUEST_CODE_BARCODE);
    }

    private void analyticsTrackBarcodeStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        Map<String, String> barcodeMap = new HashMap<>(5);
        barcodeMap.put("lettura_inizio", "1");
        barcodeMap.put("tipoPagina", "EPR_APP:Leggi Codice");
        barcodeMap.put("sezione", "EPR_APP:Leggi Codice");
        barcodeMap.put("track_type", "page_view");
        barcodeMap.put("page_name", "EPR_APP:Leggi Codice");
    }

    private void analyticsTrackBarcodeEndOk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    private void analyticsTrackBarcodeEndKo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Logged-in test used by the back press and by prompt selection: the site's cookies must
     * contain both "welcome=" and "name=".
     */
    private boolean hasWelcomeNameCookie() {
        String cookie = CookieManager.getInstance().getCookie("https://m.eprice.it/");
        return null != cookie && cookie.contains("welcome=") && cookie.contains("name=");
    }

    private void setProgressVisibility(boolean isVisible) {
        // INVISIBLE keeps the bar's space in the layout, so the header height does not shift when
        // progress toggles.
        if (mWebProgress != null) {
            mWebProgress.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // Escapes the value for use inside a single-quoted JavaScript string
    private String safe(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: it's becomes it\'s, a\b becomes a\\b, and null becomes an empty
        // string.
        return text == null ? "" : text.replace("\\", "\\\\").replace("'", "\\'");
    }
}
