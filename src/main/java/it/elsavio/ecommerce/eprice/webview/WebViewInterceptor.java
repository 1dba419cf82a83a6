package it.elsavio.ecommerce.eprice.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.saves.LoginPreference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewInterceptor extends WebViewClient {

    public static final String TAG = "WebViewInterceptor";

    /**
     * Receives every routed event and is fixed at construction; handleUrl calls it without a null
     * check, and only the favourites branch guards against null.
     */
    private final Controller controller;
    private String externalLink;

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    WebViewInterceptor(Controller controller) {
        this.controller = controller;
    }

    /**
     * Pre-Lollipop entry point; both overloads share handleUrl, so routing is the same on every
     * API level, and returning true stops the WebView from loading the URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request URI is turned into a string so the same string matching applies as in the
        // older overload.
        return handleUrl(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i(TAG, "Page started: " + url);

        controller.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(TAG, "Page finished: " + url);

        controller.onPageFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG,
                "Page ERROR! Requested URL: " + failingUrl +
                        "\nCode: " + errorCode +
                        "\nError: " + description
        );

        controller.onPageError();
    }

    /**
     * A host is internal when it equals an entry or ends with "." plus the entry, so a subdomain
     * matches, but a host that merely ends in the entry text without the dot does not.
     */
    public static String [] allowDoamin = {"eprice.it","eprice.custhelp.com","ecomm.sella.it","sandbox.gestpay.net"};

    /**
     * URL prefixes that are treated as external even on an allowed host; "{base}" is replaced with
     * the mobile site root before comparison.
     */
    public static String [] outLink= {"{base}marketplace","https://www.eprice.it/marketplace","https://blackhour.eprice.it","https://blackhour.eprice.it"};


    /**
     * Starts as external and clears the flag for an allowed host, then a second pass sets it back
     * to true when the URL starts with any outLink prefix, so the prefix list overrides the domain
     * list. If parsing yields no host, the outer catch leaves the result true.
     */
    static public boolean isExternalLink(String url){
        boolean isExternal = true;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            for (String dominio : allowDoamin) {
                if(host.equals(dominio) || host.endsWith("." + dominio))
                    isExternal = false;
            }

            try {
                for (String outURL : outLink) {
                    Uri uriOut = Uri.parse(outURL.replace("{base}", "https://m.eprice.it/"));
                    // Besides exact Uri equality, a case-insensitive string prefix test also
                    // counts, so deeper paths or query strings under a prefix are external too.
                    if (uriOut.equals(uri) || uri.toString().toLowerCase().toLowerCase().startsWith(uriOut.toString().toLowerCase())) {
                        isExternal = true;
                    }
                }
            }catch (Exception e){

            }

        }catch (Exception E){
            isExternal = true ;
        }
        return isExternal ;
    }


       /**
        * From API 22 the asynchronous removeAllCookies is followed by flush to persist the change;
        * older devices need a CookieSyncManager created before the CookieManager removals and
        * synced afterwards to write them to storage.
        */
       @SuppressWarnings("deprecation")
   static public void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();

        }
    }

    /**
     * The controller's externalUrl check runs before the connectivity test, so it can claim URLs
     * even offline; every later branch needs a connection. url_default is lowercased for matching,
     * while the original url is passed on so path and parameter case survives.
     */
    private boolean handleUrl(WebView view, String url) {
        String url_default = url.toLowerCase();

        if(controller.externalUrl(url_default)){
            return true;
        }

        if (controller.isConnected()) {
            Log.i(TAG, "Intercepted url: " + url);
            // Clearing the stored generic login request does not return, so the logout URL still
            // goes through the remaining checks and normally loads.
            if(url.toString().toLowerCase().endsWith("logout.aspx")){
                LoginPreference pref = new LoginPreference(view.getContext().getApplicationContext());
                pref.setGenericLoginRequest(null);
            }
            if (url.toString().toLowerCase().startsWith("it.tinaba.app")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getContext().startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.tinaba.app"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        //GooglePlay Not installed on device, use default explorator.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=it.tinaba.app"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getContext().startActivity(intent);
                    }
                }
                return true;
            }

            if (url_default.startsWith("openurl://")) {
                controller.onOpenUrlLink(url.substring(10));
                return true;
            }

            // Any URL containing the custom scheme is consumed. The checks below run in order
            // using contains, and an unrecognised command still returns true without loading.
            if (url_default.contains("eprice://")) {
                if (url_default.contains("eprice://gotopushready")) {
                    Log.i(TAG, "  Push: " + url);
                    controller.onGoToPushLink();
                    return true;
                }

                if (url_default.contains("makecall?phone_number=")) {
                    String phoneNumber = url_default
                            .trim()
                            .replace("eprice://makecall?phone_number=", "");
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneNumber));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.resolveActivity(App.context.getPackageManager()) != null) {
                        App.context.startActivity(intent);
                    }
                    return true;
                }

                if (url_default.contains("eprice://menu")) {
                    Log.i(TAG, "  Menu: " + url);
                    controller.onMenuLink();
                    return true;
                }

                if (url_default.contains("eprice://barcodereader")) {
                    controller.onBarcodeLink();
                    return true;
                }

                if (url_default.contains("eprice://usersettings")) {
                    controller.onOpenSettings();
                    return true;
                }

                // The return page comes from the "pagred" query parameter, falling back to
                // "pagRed" because getQueryParameter is case-sensitive. If neither is present or
                // parsing throws, an empty string is passed along with the full original url.
                if (url_default.contains("eprice://login")) {
                    Log.i(TAG, "  Login: " + url);
                    Pattern pattern_login = Pattern.compile("eprice://login\\?url=(.*)");
                    Matcher matcher = pattern_login.matcher(url);
                    String addUrl = "";
                    String contentPassUserAndLogin = null;
                    try {
                        Uri u = Uri.parse(url);
                        contentPassUserAndLogin = u.getQueryParameter("pagred");

                        if(TextUtils.isEmpty(contentPassUserAndLogin)){
                            contentPassUserAndLogin = u.getQueryParameter("pagRed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    controller.onLoginLink((!TextUtils.isEmpty(contentPassUserAndLogin) ? contentPassUserAndLogin : addUrl), url);

                    // The regex match only decides whether the return path is logged; it does not
                    // affect the callback.
                    if (matcher.find() && contentPassUserAndLogin != null) {
                        Log.i(TAG, "    Return: https://m.eprice.it/" + contentPassUserAndLogin);
                    }
                    return true;
                }

                if (url_default.contains("eprice://calcolapercorso")) {
                    Log.i(TAG, "  Navigation: " + url);

                    if (url.matches("eprice://calcolapercorso\\?lat=.*&lon=.*")) {
                        controller.onNavigationLink(url);
                    }

                    return true;
                }

                if (url_default.contains("eprice://scancreditcard")) {
                    Log.i(TAG, "  Scan: " + url);
                    controller.onCardScanLink();
                    return true;
                }

                if (url_default.contains("eprice://pickandpaymap")) {
                    Log.i(TAG, "  Pick&Pay: " + url);
                    controller.onPickAndPayLink(url);
                    return true;
                }

                if (url_default.contains("eprice://apricarrello")) {
                    Log.i(TAG, "  openCart: " + url);
                    controller.onOpenCart(url);
                    return true;
                }
                return true;
            }

            if (url_default.contains("play.google.com")) {
                controller.onPlayStoreLink(url);

                return true;
            }

            // Returning false here comes before the host check and skips onOpenInternalUrl, so
            // these pages load in the WebView whatever their host.
            if (url_default.contains("facebook")) {
                return false;
            }

            if(isExternalLink(url)){
                controller.onOpenUrlLink(url);
                return true;
            }

            // The controller is told about internal URLs, and false lets the WebView load them
            // itself.
            controller.onOpenInternalUrl(url);
            return false;
        }

        // Offline, every URL not claimed by externalUrl is blocked and reported.
        controller.onConnectionError();
        return true;
    }




    @SuppressWarnings("NullableProblems")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        // Only logs calls to the validation page; the version check guards getUrl, and the
        // superclass response is always returned, so loading is unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null  && request.getUrl() != null && request.getUrl().toString() != null
                && request.getUrl().toString().toLowerCase().contains("/validate.aspx")){
            Log.d(TAG, "validate calling");
        }
        return super.shouldInterceptRequest(view, request);
    }


    @SuppressWarnings("NullableProblems")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            // Lowercased, with encoded quotes removed, "{%22methodName%22:[%22add%22]}" becomes
            // "{methodname:[add]}", which triggers isAddedToFavourites for a favourites call
            // carrying a user id; exceptions are printed and the request still proceeds.
            if (url != null && url.toLowerCase().contains("checkmethod?")) {
                if (url.toLowerCase().contains("method=preferiti") && url.toLowerCase().contains("userid")) {

                    if (url.toLowerCase().replaceAll("%22", "").contains("methodname:[add]") && controller != null) {
                        controller.isAddedToFavourites();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.shouldInterceptRequest(view, url);
    }

    @SuppressWarnings({"NullableProblems", "deprecation"})
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e(TAG, "onReceiveError ");
        super.onReceivedError(view, request, error);
    }

    /**
     * Only logs; the superclass default handling cancels the load.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e(TAG, "onReceivedSslError ");
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Callbacks the interceptor drives. externalUrl and isConnected are queried to decide whether
     * routing goes on, and the rest are notifications.
     */
    public interface Controller {

        /**
         * Receives the lowercased URL; true makes handleUrl consume it before any other check.
         */
        boolean externalUrl(String url);

        void onPageStarted(String url);

        void onPageFinished(String url);

        void onPageError();

        /**
         * Queried on every navigation that externalUrl did not claim; false stops all further
         * routing and triggers onConnectionError.
         */
        boolean isConnected();

        void onOpenUrlLink(String url);

        void onConnectionError();

        void onPlayStoreLink(String url);

        void onGoToPushLink();

        void onMenuLink();

        void onBarcodeLink();

        void onOpenSettings();

        /**
         * requestedContent is the pagred or pagRed value, or an empty string; url is the
         * unmodified command URL.
         */
        void onLoginLink(String requestedContent, String url);

        void onNavigationLink(String url);

        void onCardScanLink();

        void onPickAndPayLink(String url);

        void onOpenCart(String url);

        void onOpenInternalUrl(String url);

        /**
         * Called from the string shouldInterceptRequest overload when a favourites add request is
         * seen.
         */
        void isAddedToFavourites();
    }
}
