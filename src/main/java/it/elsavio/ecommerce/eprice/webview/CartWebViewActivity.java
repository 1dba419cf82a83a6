/*
 * Shows the cart and checkout pages in a WebView, inside an activity that is started for a result,
 * and tells the caller how and where the session ended. onCreate takes the cart address from the
 * launch URL's urlCarrello parameter, sets up the WebView clients and JavaScript bridges, and
 * loads that address. The WebViewClient callbacks inspect each navigation for commands in the
 * app's custom scheme, for login and registration pages and for external links, and turn them into
 * native screens or a finishing result. The login and pick-and-pay screens report back through
 * onActivityResult, which posts form data into the WebView or calls a page JavaScript function
 * with the chosen store. Location updates and a loader for the cached store list publish to the
 * shared Otto bus; this activity is registered on the bus only between onResume and onPause.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.SyncService;
import it.elsavio.ecommerce.eprice.login.LoginActivity;
import it.elsavio.ecommerce.eprice.maps.Utils;
import it.elsavio.ecommerce.eprice.maps.pickandpay.PickAndPayActivity;
import it.elsavio.ecommerce.eprice.model.JsMessage;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoreModel;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoresResponse;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.saves.LocalSaveStores;
import it.elsavio.ecommerce.eprice.utils.saves.LoginPreference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

public class CartWebViewActivity extends AppCompatActivity {
    private static final String TAG = "ePRICE";

    /**
     * These keys are read from the result Intent of the pick-and-pay screen. They must match the
     * keys that screen writes, or onActivityResult gets null values.
     */
    private static final String EXTRA_BASKET_ID = "basketId:WebViewActivity";
    private static final String EXTRA_SKU = "sku:WebViewActivity";
    private static final String EXTRA_BARCODE = "scan:WebViewActivity";


    private static final String EXTRA_STORE = "store:WebViewActivity";
    /**
     * The request codes tell the two child screens apart in onActivityResult.
     * RC_LOCATION_PERMISSION has to match the code checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_LOGIN = 1010;
    private static final int RC_LOCATION_PERMISSION = 11;
    /**
     * Static, so it is shared by every instance. onCreate resets it to false, a successful login
     * result sets it to true, and dismiss returns it to the caller as is_logged_in_cart.
     */
    static boolean isLoggedInCart;
    public static final int REQUEST_CODE_PICK_AND_PAY = 3;
    WebView webview;
    String url;
    String urlCarrello;
    /**
     * Holds the most recently loaded or started URL. addDeviceGuid compares against it so it can
     * swap in the decorated form of the same URL.
     */
    String mUrlHome;
    View header;
    View close;
    TextView headerTitle;
    View back;
    LoginPreference mLoginPreference;
    /**
     * A progress overlay. showOrderSpinner shows it, and onPageStarted and onBackPressed hide it.
     */
    View orderSpinner;


    /**
     * Callers should start this activity for a result. The given URL is not loaded directly:
     * onCreate loads only the value of its urlCarrello query parameter.
     */
    public static Intent createIntent(Context context, String url) {
        Intent intent;
        intent = new Intent(context, CartWebViewActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_web_view);
        // Static and leftover state is cleared at the start, so a new launch does not inherit the
        // previous session's login flag.
        url=null;
        isLoggedInCart=false;
        mLoginPreference = new LoginPreference(this);
        headerTitle = findViewById(R.id.headerTitle);
        // The bus has to be fetched before startLocationUpdates, because the location callback
        // posts to it and skips posting while it is null.
        bus = ((App) getApplicationContext()).getBus();
        Utils.requestLocationPermissions(this, RC_LOCATION_PERMISSION);
        startLocationUpdates();
        new DataLoadThread(this).start();
        // The Intent extra wins. The saved-state value is used only when the extra is missing or
        // empty.
        if(getIntent()!=null && getIntent().hasExtra("url")) url=getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url) && savedInstanceState != null && savedInstanceState.getString("url") != null) url=savedInstanceState.getString("url");
        if(!TextUtils.isEmpty(url)){
            // A URL without '?' leaves urlCarrello null, because getUrlCarrello only reads the
            // query part.
            if(url.contains( "?")){
                urlCarrello=getUrlCarrello(url);

            }
        }
        webview = findViewById(R.id.webview);
        header = findViewById(R.id.header);
        close = findViewById(R.id.close);
        back = findViewById(R.id.back);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss(true,null);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webview.canGoBack())webview.goBack();
                else  dismiss(false,null);

            }
        });
        header.setVisibility( View.GONE);
        // Bridges added with addJavascriptInterface are available only from the next page load on,
        // so they are registered before the first loadUrl.
        setJsInterface();
        orderSpinner = findViewById(R.id.order_spinner);
        initWebView();

        // Runs after initWebView, so the first navigation already goes through the custom
        // WebViewClient. Each call also records its argument in mUrlHome.
        loadWebViewUrl(""); loadWebViewUrl(urlCarrello);
    }

    /**
     * Registration here is paired with the unregister in onPause. Location updates stopped in
     * onPause (callback set to null) are restarted here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bus != null) {
            bus.register(this);
        }
        if (locationCallback == null) {
            startLocationUpdates();
        }
    }

    /**
     * Stops location updates and leaves the bus while the activity is in the background. onResume
     * starts both again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
        if (bus != null) {
            bus.unregister(this);
        }
    }
    /**
     * Records the URL in mUrlHome before loading it, so that later decoration in addDeviceGuid can
     * recognise it.
     */
    private void loadWebViewUrl(String urlappo) {
        this.mUrlHome = urlappo;
        webview.loadUrl(urlappo);
    }
    /**
     * Finds the first query pair whose key is urlCarrello, ignoring case, and turns its value into
     * an absolute address on the fixed site root. For example, the query
     * "x=1&urlCarrello=/cart.aspx" gives "/cart.aspx", which has its leading slash removed and the
     * root put in front. If no key matches or the value is empty, the result is null.
     */
    private String getUrlCarrello(String url) {
        String appo= url.substring(url.indexOf("?") + 1);
        String appo2 = null;
        String[] urlParams = appo.split("&");
        for (int i = 0; i < urlParams.length; i++) {
            // Pairs without '=' are skipped. split("=") keeps only the text up to a second '=', so
            // a value that contains '=' is cut short.
            if (!urlParams[i].contains("=")) continue;
            String[] parts = urlParams[i].split("=");
            if(parts!=null && parts.length > 1){
                String key = parts[0];
                if(key.equalsIgnoreCase("urlCarrello")){
                    appo2 =  parts[1];
                    break;
                }
            }
        }

        // A leading slash is removed so that the root's own trailing slash is not doubled. Values
        // without a slash are appended as they are.
        if(!TextUtils.isEmpty(appo2)){
            if( appo2.startsWith("/")){
                appo2 = "https://m.eprice.it/" + appo2.substring(1);
            }else{
                appo2 = "https://m.eprice.it/" + appo2;
            }
        }
        return appo2;
    }
    /**
     * Enables JavaScript, DOM storage, geolocation and script-opened windows, which the checkout
     * pages use. It then installs the chrome and navigation clients that carry all of the routing
     * logic.
     */
    private void initWebView() {
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // setAcceptThirdPartyCookies exists only from API 21 on. Older versions keep their default
        // cookie behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        }


        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            // Grants geolocation to every origin that asks, and the false retain flag means the
            // grant is not remembered, so the page is asked again on later requests.
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }


        });
        setUserAgent();
        setHeaderCookie();
        webview.setWebViewClient(new WebViewClient() {

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
                WebResourceResponse intercept = super.shouldInterceptRequest(view, request);
                //here check cookies!!!
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie("https://m.eprice.it/");
                boolean hasWelcome =cookies!=null && cookies.contains("welcome=") && cookies.contains("name=");
                if(hasWelcome) {
                    // Takes the text after the first "name=" up to the next '&' or ';'. For
                    // example, "welcome=1; name=abc; k=v" yields "abc".
                    String name = cookies.substring(cookies.indexOf("name=") + 5).split("[&;]")[0];
                    mLoginPreference.setUserName(name);
                    SyncService.updateMenu(getApplicationContext());
                }
                return intercept;

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse intercept = super.shouldInterceptRequest(view, url);
                //here check cookies!!!
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie("https://m.eprice.it/");
                boolean hasWelcome =cookies!=null && cookies.contains("welcome=") && cookies.contains("name=");
                if(hasWelcome) {
                    String name = cookies.substring(cookies.indexOf("name=") + 5).split("[&;]")[0];
                    mLoginPreference.setUserName(name);
                    SyncService.updateMenu(getApplicationContext());
                }

                return intercept;

            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                if(request!=null && request.getUrl()!=null){
                    // Tries to open the external app directly. If that throws, it tries the store
                    // app's listing. If no store app handles that, it opens the web listing
                    // instead.
                    if(request.getUrl().toString().toLowerCase().startsWith("it.tinaba.app")){

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getContext().startActivity(intent);
                        } catch (Exception appException) {
                            // Couldn't launch the app: open its store page
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=it.tinaba.app"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                App.getContext().startActivity(intent);
                            } catch(ActivityNotFoundException marketException)  {
                                @SuppressLint("IntentReset")
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=it.tinaba.app"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                App.getContext().startActivity(intent);
                            }
                        }
                        return true;
                    }
                    else if(request.getUrl().toString().toLowerCase().contains("eprice://")){
                        if(request.getUrl().toString().toLowerCase().contains("chiudicarrello")){
                            dismiss(false,request.getUrl().toString());
                            return true;
                        }
                        else if(request.getUrl().toString().toLowerCase().contains("apricarrello") && request.getUrl().toString().contains("?")){
                            String newCarrelloUrl = getUrlCarrello(request.getUrl().toString());
                            loadWebViewUrl(newCarrelloUrl);
                            return true;
                        }
                        else if(request.getUrl().toString().toLowerCase().contains("eprice://pickandpaymap")){
                            onPickAndPayLink(request.getUrl().toString());
                            return true;
                        }
                        else if(request.getUrl().toString().toLowerCase().contains("login.asp")){
                            onLogin(request.getUrl().toString());
                            return true;
                        }
                    }
                    // URLs flagged by WebViewInterceptor.isExternalLink are given to the system
                    // with an ACTION_VIEW Intent instead of staying in the cart.
                    if (WebViewInterceptor.isExternalLink(request.getUrl().toString().toLowerCase())) {
                        onOpenUrlLink(request.getUrl().toString());
                        return true;
                    }

                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url!=null){
                    if(url.contains("eprice://")){
                        //eprice://chiudicarrello
                        if(url.toString().toLowerCase().startsWith("it.tinaba.app")){
                            return true;
                        }else if(url.toLowerCase().contains("chiudicarrello")) {
                            dismiss(false,url);
                            return true;
                        }
                        else if(url.toLowerCase().contains("apricarrello") && url.contains("?")){
                            String newCarrelloUrl = getUrlCarrello(url);
                            loadWebViewUrl(newCarrelloUrl);
                            return true;
                        }
                        else if(url.toLowerCase().contains("eprice://pickandpaymap")){
                            onPickAndPayLink(url);
                            return true;
                        }
                        else if(url.toLowerCase().contains("login.asp")){

                            onLogin(url);
                            return true;
                        }
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);

            }


            // Hands the URL to whichever app handles ACTION_VIEW. Failures, such as no matching
            // activity, are logged and not passed on.
            public void onOpenUrlLink(String url) {
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }catch (Exception e){
                    Log.e(TAG, "Can not handle: " + url, e);
                }
            }



            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if(url!=null){
                    header.setVisibility( View.GONE);
                    close.setTag("back");
                    back.setVisibility(View.VISIBLE);

                    //1a pagina da intercettare:
                    if(url.contains("it.tinaba.app")){
                        // Stops the WebView from trying to load the external-app URL itself. The
                        // app launch is handled in shouldOverrideUrlLoading.
                        view.stopLoading();
                        return;
                    } else   if(url.toString().toLowerCase().contains("eprice://")){
                        //eprice://chiudicarrello
                        if(url.toString().toLowerCase().contains("chiudicarrello")) {
                            dismiss(false,url);
                            return;
                        }
                        else if(url.toString().toLowerCase().contains("apricarrello") && url.toString().contains("?")){
                            String newCarrelloUrl = getUrlCarrello(url.toString());
                            loadWebViewUrl(newCarrelloUrl);
                            // There is no return here, so control goes on to the shared tail
                            // below, which records url in mUrlHome and hides the spinner.
                            super.onPageStarted(view, newCarrelloUrl, favicon);
                        }
                        else if(url.toString().toLowerCase().contains("eprice://pickandpaymap")){
                                onPickAndPayLink(url);
                                return;


                        }
                        else if(url.toString().toLowerCase().contains("login.asp")){

                            onLogin(url);
                            return;
                        }
                    }

                   else {
                        // Both login and registration pages open the native login screen, whose
                        // result comes back as REQUEST_CODE_LOGIN.
                        if(url.toString().toLowerCase().contains("login.asp")){
                            onLogin(url);
                            return;
                        }
                        else if(url.toString().toLowerCase().contains("registrazione.asp")){
                            onLogin(url);
                            return;
                        }



                        // A cart page with carrelloreactenabled=true shows an empty header with
                        // back but no close. The checks below can then override the title and
                        // buttons.
                        if(url != null && url.toLowerCase().contains("carrelloreactenabled=true")) {
                            headerTitle.setText("");
                            header.setVisibility(View.VISIBLE);
                            close.setVisibility(View.GONE);
                            back.setVisibility(View.VISIBLE);
                        }
                        // These checks form an else-if chain, so step=11 (shown with the grazie
                        // title and close only) takes priority over the payment and gift-card
                        // pages.
                        if(url != null && url.toLowerCase().contains("step=11")) {
                            headerTitle.setText(getResources().getString(R.string.grazie));
                            close.setVisibility(View.VISIBLE);
                            back.setVisibility(View.GONE);
                        }

                        else if(url != null && url.toLowerCase().contains("paypalauthorization.aspx")) {
                            headerTitle.setText(getResources().getString(R.string.paypal));
                            close.setVisibility(View.GONE);
                            back.setVisibility(View.VISIBLE);
                        }
                        else if(url != null && url.toLowerCase().contains("cartaregalo.aspx")) {
                            headerTitle.setText(getResources().getString(R.string.carta_regalo));
                            close.setVisibility(View.GONE);
                            back.setVisibility(View.VISIBLE);
                        }
                    }

                }
                // Shared tail for every non-returning path: it records the started URL and hides
                // the order spinner that uploadSelectedStore may have shown.
                mUrlHome = url;
                orderSpinner.setVisibility(View.GONE);
                super.onPageStarted(view, url, favicon);
            }


        });

    }
    /**
     * Runs on a background thread because addDeviceGuid fetches the advertising ID, and that call
     * blocks and must not run on the main thread. The login screen is then started from the UI
     * thread. Any exception drops the login request without notice.
     */
    private void onLogin(final String loginUrl) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A one-element array so the decorated URL can be captured by the inner
                    // Runnable as an effectively final holder.
                    final String[] urlToLoad = {null};
                    urlToLoad[0] = addDeviceGuid(loginUrl, "", false);
                    Uri uri = Uri.parse(loginUrl);
                    // The redirect parameter is accepted as either pagred or pagRed, because
                    // getQueryParameter matches names case-sensitively.
                    String pagred = uri.getQueryParameter("pagred");
                    if (TextUtils.isEmpty(pagred)) {
                        pagred = uri.getQueryParameter("pagRed");
                    }
                    boolean noreg = uri.getQueryParameter("no_reg") != null && uri.getQueryParameter("no_reg").equalsIgnoreCase("true");

                    // isFinishing is checked before posting and again on the UI thread, because
                    // the activity can start finishing between the two.
                    if (!CartWebViewActivity.this.isFinishing()) {
                        final String finalPagred = pagred;
                        final boolean finalNoreg = noreg;
                        CartWebViewActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!CartWebViewActivity.this.isFinishing()) {
                                    try {
                                        startActivityForResult(LoginActivity.getLaunchIntent(getApplicationContext(), finalPagred, urlToLoad[0], finalNoreg), REQUEST_CODE_LOGIN);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Adds sc_visitor and, when Play Services can supply it, device_gaid, with optional track=no;
     * each is added only if not already present. '&' is used as the joiner when the URL already
     * has '?' or contains "/s/". For example, "/login.asp" becomes "/login.asp?sc_visitor="
     * followed by the guid and then "&device_gaid=" and the ID. If the input equals mUrlHome,
     * mUrlHome is updated to the new form.
     */
    private String addDeviceGuid(String url, String deviceGuid, boolean noTrack) {
        final String originalUrl = url;
        // device guid
        if (!url.contains("sc_visitor")) {
            if (url.contains("?") || url.contains("/s/")) {
                url += "&sc_visitor=" + deviceGuid;
            } else {
                url += "?sc_visitor=" + deviceGuid;
            }
            if (originalUrl.equals(mUrlHome)) {
                mUrlHome = url;
            }
        }

        // advertising Id
        if (!url.contains("device_gaid")) {
            // A blocking call. I/O and Play Services errors leave adInfo null, and then
            // device_gaid and track are left out.
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            } catch (IOException e) {
                Log.e(TAG, "Can nog get ad ID!", e);
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.e(TAG, "Can nog get ad ID, Play Services are not available!", e);
            } catch (GooglePlayServicesRepairableException e) {
                Log.e(TAG, "Can nog get ad ID, Play Services error!", e);
            }

            if (adInfo != null) {
                final String advertId = adInfo.getId();

                if (url.contains("?") || url.contains("/s/")) {
                    url += "&device_gaid=" + advertId;
                } else {
                    url += "?device_gaid=" + advertId;
                }

                // track=no is added only together with an advertising ID, never on its own.
                if (noTrack) {
                    if (url.contains("?") || url.contains("/s/")) {
                        url += "&track=no";
                    } else {
                        url += "?track=no";
                    }
                }

                // mark saved main url
                if (originalUrl.equals(mUrlHome)) {
                    mUrlHome = url;
                }
            }
        }


        return url;
    }

    /**
     * Returns the first value whose key matches param, ignoring case, taken from the text after
     * the first '?'. For example, ("/x?a=1&IdOrdine=7", "idordine") returns "7". It returns null
     * for null inputs, for a URL without '?', for a missing key, or for an empty value such as
     * "k=", which splits into a single part. Any exception also gives null.
     */
    public static String getUrlParamValue(String url, String param) {
        try {
            if (url != null && param != null) {
                String orignalQuery = "" + url;
                if (orignalQuery.contains("?")) {
                    String[] urlParams = orignalQuery.substring(orignalQuery.indexOf("?") + 1).split("&");
                    if (urlParams != null && urlParams.length > 0) {
                        for (int i = 0; i < urlParams.length; i++) {
                            if (urlParams[i] != null) {
                                String[] parts = urlParams[i].split("=");
                                if(parts!=null && parts.length > 1) {
                                    String key = parts[0];
                                    if (key.equalsIgnoreCase(param)) {
                                        return parts[1];
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }
    /**
     * Finishes with RESULT_OK and tells the caller whether to reload and go home, whether the user
     * logged in here, and optionally where to go next. The reload flag is written both as reload
     * and as go_to_home.
     */
    private void dismiss(boolean reload, String appoUrl) {

        Intent data = new Intent();
        data.putExtra("reload", reload);
        data.putExtra("go_to_home", reload);
        data.putExtra("is_logged_in_cart", isLoggedInCart);

        if(!TextUtils.isEmpty(appoUrl)){
            String redirectto = getUrlParamValue(appoUrl,"redirectto");
            String idordine = getUrlParamValue(appoUrl,"idordine");
            String apripickandpay = getUrlParamValue(appoUrl,"apripickandpay");


            // Only one destination is set, in order of priority: redirectto, then idordine, then
            // apripickandpay. For example, redirectto "/conto.aspx" becomes the site root followed
            // by "conto.aspx", and an idordine of 42 becomes the order page address for 42.
            if(!TextUtils.isEmpty(redirectto)){
                if(redirectto.startsWith("/")) redirectto = "https://m.eprice.it/" + redirectto.substring(1);
                else redirectto = "https://m.eprice.it/" + redirectto;
                data.putExtra("redirect_to", redirectto);
            }
            else if(!TextUtils.isEmpty(idordine)){
                String redirectto2 = "https://m.eprice.it/areapersonale.aspx/" + idordine + "/ordine";
                data.putExtra("redirect_to", redirectto2);
            }
            else if(!TextUtils.isEmpty(apripickandpay)){
                data.putExtra("pick_and_pay", true);
                data.putExtra("pick_and_pay_id", apripickandpay);
                data.putExtra("pick_and_pay_link", appoUrl);
            }
        }



        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Keeps the default WebView user agent and appends an app identifier and version tag.
     */
    private void setUserAgent() {
        String curentAgent = webview.getSettings().getUserAgentString();
        String agent =curentAgent + " it.elsavio.ecommerce.eprice VersionApp:4.0.36;";
        Log.i("User Agent: ", agent);
        webview.getSettings().setUserAgentString(agent);
    }
    /**
     * Reads BasketId, skuProdotto and isOnlyPick from the link and opens the pick-and-pay map for
     * a result. If the link cannot be parsed, nothing is opened.
     */
    public void onPickAndPayLink(String url) {
        Uri cartUri = null;
        try {
            cartUri = Uri.parse(url);
        } catch (Exception e) {
            Log.e(TAG, "Can not parse Pick&Pay link: " + url, e);
        }
        if (cartUri != null) {
            String basket = cartUri.getQueryParameter("BasketId");
            String sku = cartUri.getQueryParameter("skuProdotto");
            String isOnlyPick = "";
            if(cartUri.getQueryParameter("isOnlyPick") != null)
                isOnlyPick = cartUri.getQueryParameter("isOnlyPick").toLowerCase();
            // The flag is lowercased first, so "TRUE", "true" and "1" all limit the map to
            // lockers. A missing parameter becomes "" and gives false.
            boolean onlyLockers = isOnlyPick.contains("true")
                    || "1".equals(isOnlyPick);
            // The second argument is true when either a basket or a product SKU was given.
            startActivityForResult(PickAndPayActivity.getLaunchIntent(this,
                    !TextUtils.isEmpty(basket) || !TextUtils.isEmpty(sku),
                    basket,
                    onlyLockers,
                    sku),
                    REQUEST_CODE_PICK_AND_PAY);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String requestUrl=null;
        String usr=null;
        String email=null;
        String name=null;
        String pwd=null;
        String pagred=null;
        String social=null;
        String socialToken=null;
        boolean reset_password=false;
        boolean registration=false;
        switch(requestCode)
        {
            case REQUEST_CODE_PICK_AND_PAY:
                if(RESULT_OK == resultCode)
                {
                    if(data!=null){
                        // The store must not be null when it reaches uploadSelectedStore, because
                        // that method reads its fields without a null check.
                        DetailedStoreModel mSelectedStored =  data.getParcelableExtra(EXTRA_STORE);

                        String basketId = data.getStringExtra(EXTRA_BASKET_ID);
                        String sku = data.getStringExtra(EXTRA_SKU);
                        // With a SKU, the page goes on to place an order, so the spinner covers
                        // the wait. The next onPageStarted hides it, and so does the 6-second
                        // timer.
                        if(!TextUtils.isEmpty(sku)){
                            showOrderSpinner();
                        }
                        uploadSelectedStore(mSelectedStored, basketId, sku);
                    }
                }
                break;

            case REQUEST_CODE_LOGIN:
                if(RESULT_OK == resultCode)
                {
                    isLoggedInCart=true;
                    if(data!=null){
                        if (data.hasExtra("request_url")) {
                            requestUrl = data.getStringExtra("request_url");
                        }
                        if (data.hasExtra("usr")) {
                            usr = data.getStringExtra("usr");
                        }
                        if (data.hasExtra("email")) {
                            email = data.getStringExtra("email");
                        }
                        if (data.hasExtra("name")) {
                            name = data.getStringExtra("name");
                        }
                        if (data.hasExtra("pwd")) {
                            pwd = data.getStringExtra("pwd");
                        }
                        if (data.hasExtra("url2Load")) {
                            pagred = data.getStringExtra("url2Load");
                        }
                        if (data.hasExtra("social")) {
                            social = data.getStringExtra("social");
                        }
                        if (data.hasExtra("socialToken")) {
                            socialToken =data.getStringExtra("socialToken");
                        }
                        if (data.hasExtra("registration")) {
                            registration =data.getBooleanExtra("registration",false);
                        }
                        if (data.hasExtra("reset_password")) {
                            reset_password =data.getBooleanExtra("reset_password",false);
                        }
                        // A password reset takes priority over registration, and registration over
                        // a normal or social login.
                        if(reset_password){
                            onResetPassword();
                        } else if (registration) {
                            postRegistration(email,name,pagred);
                        }else{
                            validatePostLogin(usr,pwd,pagred,social,socialToken,requestUrl);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows the spinner for at most 6 seconds. A page start or a back press can hide it sooner.
     */
    private void showOrderSpinner() {
        if(orderSpinner!=null) {
            orderSpinner.setVisibility(View.VISIBLE);
            orderSpinner.postDelayed(()->{
                if(orderSpinner!=null) orderSpinner.setVisibility(View.GONE);
            },6000);
        }
    }

    /**
     * Tells the page which store was picked by loading a javascript: URL that calls
     * RedirectAfterPick with ten quoted string arguments. Each value goes through safe so that
     * quotes cannot end the JavaScript string literal.
     */
    private void uploadSelectedStore(DetailedStoreModel mSelectedStored, String cartId, String skuProdotto){
        if (webview != null) {
            // Argument order: cart id, store code, name, street, city, postcode, province, locker
            // code, postcode again, SKU. For a locker, the second argument is a fixed identifier
            // and the eighth is the store's external code. For other stores, the second is the
            // external code and the eighth is empty.
            String theUrl = String.format(Locale.US, "javascript:RedirectAfterPick('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s');"
                    , safe(cartId), (mSelectedStored.isLocker() ? "452033d6-77f4-470e-84b8-a72732a9785a" :
                    safe(mSelectedStored.getCodiceEsterno())), safe(mSelectedStored.getNome()), safe(mSelectedStored.getStreet()), safe(mSelectedStored.getCity()), safe(mSelectedStored.getCap()), safe(mSelectedStored.getProvince()),
                    mSelectedStored.isLocker() ? safe(mSelectedStored.getCodiceEsterno()):"",safe(mSelectedStored.getCap()), safe(skuProdotto));
            Log.d(TAG, "Reporting the store selection: " + theUrl);
            webview.loadUrl(theUrl);
        }
    }
    /**
     * Exposes two bridges to page scripts: WebApiInterface under the name Eprice, and a
     * JsInterface under the name Android whose callback stores the encrypted user id and the
     * logged-in state.
     */
    private void setJsInterface() {
        WebApiInterface webApiInterface = new WebApiInterface(this);
        webview.addJavascriptInterface(webApiInterface, "Eprice");

        JsInterface jsInterface = new JsInterface((key, data) -> {
            Log.d(TAG, "JS callback: " + data);
            try {
                // Cuts the JSON object out of the surrounding text, from the first '{' to the last
                // '}'. For example, "cb({\"a\":1})" gives "{\"a\":1}". Text without braces throws
                // IndexOutOfBoundsException, which is logged.
                String jsonString = data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1);
                JsMessage message = new Gson().fromJson(jsonString, JsMessage.class);
                String cryptId = message.getCryptId();
                mLoginPreference.setCryptId(cryptId);
                // The user counts as logged in when the message says so, or when it carries user
                // info with a non-empty email.
                boolean loggedIn = message.isLoggedIn() ||
                        (message.getUserInfo() != null && !TextUtils.isEmpty(message.getUserInfo().getEmail()));
                new LoginPreference(App.getContext()).setUserIsLogged(loggedIn);
                runOnUiThread(()->{});
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Bad JS message: " + data, e);
            }
        });
        webview.addJavascriptInterface(jsInterface, "Android");
    }
    /**
     * Hands the reset back to the caller as reset_password and closes the cart.
     */
    public void onResetPassword() {
        Intent i = new Intent();
        i.putExtra("reset_password",true);


        setResult(RESULT_OK,i);
        finish();

    }

    /**
     * POSTs a form to the registration page inside the WebView, so the session cookies that result
     * stay in the WebView. The redirect defaults to /index.aspx, and the password field is sent
     * empty.
     */
    public void postRegistration(String email, String name, String pagred) {
        try {
            if(TextUtils.isEmpty(pagred))pagred="/index.aspx";
            // Every value is form-encoded, so the body is pure ASCII and getBytes("ASCII") loses
            // nothing.
            String postData = "reg_email=" + formEncode(email) + "&reg_nome=" + formEncode(name) + "&prn=0&prc=0&pagred=" + formEncode(pagred) + "&reg_password1=";
            byte[] postDataBytes = postData.getBytes("ASCII");
            webview.postUrl("https://m.eprice.it/Registrazione.aspx", postDataBytes);
        }catch (Exception e){
            Log.e(TAG, "Can not encode login data!", e);
        }

    }

    /**
     * Signs in by POSTing to the validate page inside the WebView, so the session cookies land
     * there. The body has three variants: a social token for facebook, a social token for google,
     * or user and password. Any of them may be prefixed with ricordami when autologin is on.
     */
    public void validatePostLogin(String usr, String pwd, String pagRed, String social, String socialToken, String requestUrl) {

        try {
            if(TextUtils.isEmpty(pagRed))pagRed="/index.aspx";
            final boolean autologinEnabled = (new LoginPreference(getApplicationContext())).isAutologinOn();

            String autologin = "";
            if(autologinEnabled) autologin = "ricordami=ricordami&";

            String postData;
            // The facebook variant sends the redirect under the key pagRed, and the other two send
            // it as pagred.
            if("facebook".equalsIgnoreCase(social)){
                postData = autologin + "fbToken=" + formEncode(socialToken) + "&pagRed=" + formEncode(pagRed);
            }
            else if("google".equalsIgnoreCase(social)){
                postData = autologin + "googleToken=" + formEncode(socialToken) + "&pagred=" + formEncode(pagRed);
            }else{
                postData = autologin + "user=" + formEncode(usr) + "&pwd=" + formEncode(pwd) + "&pagred=" + formEncode(pagRed);
            }

            // Copies every non-empty key=value pair from the request URL's query into the body,
            // leaving out pagred and ricordami, which are already set above. For example,
            // "?a=1&pagred=/x&b=" adds only "&a=1". The copied values are appended as they appear
            // in the URL, without being encoded again.
            if(!TextUtils.isEmpty(requestUrl)){
                try {
                    String orignalQuery = "" + requestUrl;
                    if (orignalQuery.contains("?")) {
                        String[] urlParams = orignalQuery.substring(orignalQuery.indexOf("?") + 1).split("&");
                        if (urlParams != null && urlParams.length > 0) {
                            for (int i = 0; i < urlParams.length; i++) {
                                try {
                                    if (!TextUtils.isEmpty(urlParams[i])) {
                                        if (urlParams[i].contains("=")) {
                                            String key = urlParams[i].substring(0, urlParams[i].indexOf("="));
                                            String val = urlParams[i].substring(urlParams[i].indexOf("=") + 1);
                                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
                                                if (!key.equalsIgnoreCase("pagred") && !key.equalsIgnoreCase("ricordami")) {
                                                    postData += "&" + key + "=" + val;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "", e);
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }

            }


            // The body is sent as a URL-encoded POST through postUrl. Encoding errors are caught
            // by the outer handler and only logged.
            byte[] postDataBytes = postData.getBytes("ASCII");
            webview.postUrl("https://m.eprice.it/validate.aspx", postDataBytes);
        }catch (Exception e){
            Log.e(TAG, "Can not encode login data!", e);
        }

    }

    /**
     * Encodes in UTF-8 form style, for example a space becomes '+' and '&' becomes %26.
     * String.valueOf means a null argument never throws here.
     */
    private static String formEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    @Override
    public void onBackPressed() {
        orderSpinner.setVisibility(View.GONE);
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Setting the callback to null marks updates as stopped, and onResume uses that to decide
     * whether to restart them.
     */
    private void stopLocationUpdates() {
        if (locationCallback != null) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
            client.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    /**
     * Does nothing without location permission. onRequestPermissionsResult calls it again once
     * permission is granted. It stops any earlier callback first, so only one callback is ever
     * registered.
     */
    private void startLocationUpdates() {
        if (Utils.hasLocationPermission(this)) {
            stopLocationUpdates();
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (bus != null) {
                        bus.post(locationResult.getLastLocation());
                    }
                }
            };
            // A null Looper delivers callbacks on the calling thread's Looper, which here is the
            // main thread. This keeps the bus posts on the main thread.
            client.requestLocationUpdates(request, locationCallback, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RC_LOCATION_PERMISSION:
                boolean granted = false;
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                        break;
                    }
                }
                Log.d(TAG, "Location permission " + (granted ? "GRANTED" : "DENIED"));
                if (granted) {
                    startLocationUpdates();
                }
                break;
        }
    }


    @Subscribe
    public void locationChange(Location location) {
        Log.d(TAG, "Got location from bus");

    }

    // Null-safe value, escaped for use inside a single-quoted JavaScript string
    private String safe(String val) {
        if (val == null) {
            return "";
        }
        // Backslashes are doubled before quotes are escaped. Doing the quotes first would double
        // the backslashes just added. For example, a\'b becomes a\\\'b.
        return val.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Fetched once in onCreate from the application. It is shared with the DataLoadThread and the
     * location callback.
     */
    private Bus bus;
    /**
     * Non-null only while updates are active. Both startLocationUpdates and stopLocationUpdates
     * depend on this.
     */
    private LocationCallback locationCallback;
    /**
     * Asks for an update about every 30 seconds, with the balanced-power accuracy level.
     */
    private final LocationRequest request = LocationRequest.create()
            .setInterval(30_000)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    /**
     * Loads the cached store list off the main thread. If there is no cache, it asks SyncService
     * to refresh the map data. If there is one, it posts the list on the bus. The WeakReference
     * stops the thread from keeping a closed activity alive.
     */
    private static class DataLoadThread extends Thread {
        private final WeakReference<Activity> activityRef;

        DataLoadThread(Activity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            super.run();
            Context context = activityRef.get();
            if (context == null) {
                return;
            }
            DetailedStoresResponse response = LocalSaveStores.storesRead(context);
            if (response == null) {
                Log.d(TAG, "No data stored");
                // Uses the activity context it fetched earlier, so the sync request is made even
                // if the activity has since been destroyed.
                SyncService.updateMap(context);
            } else {
                Log.d(TAG, "Loaded stored data");
                Activity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                Log.d(TAG, "Setting stored data");
                Bus bus = ((App) activity.getApplicationContext()).getBus();
                // The post goes through runOnUiThread because Otto's default bus accepts posts
                // only on the main thread.
                activity.runOnUiThread(() -> {
                    bus.post(response);
                });
            }
        }
    }
    private void setHeaderCookie(){
    }

}
