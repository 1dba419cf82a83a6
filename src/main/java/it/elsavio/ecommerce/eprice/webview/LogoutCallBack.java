/*
 * Handles a logout result, but only when it is true and the activity is not finishing; a null or
 * false result changes nothing. It clears cookies and the stored user, and resets the drawer and
 * top bar to their logged-out look. It then stores the logged-out flag and loads the logout URL
 * built from the settings response. Last, it resets the activity's login, push-token and refresh
 * flags.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.view.View;

import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.utils.CallBack;
import it.elsavio.ecommerce.eprice.utils.SettingsManager;
import it.elsavio.ecommerce.eprice.utils.saves.LoginPreference;

class LogoutCallBack implements CallBack<Boolean> {
    final WebViewActivity webViewActivity;

    LogoutCallBack(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    @Override
    public void onCallBack(Boolean result) {
        if (result != null && result) {
            if (webViewActivity.isFinishing()) {
                return;
            }
            webViewActivity.removeCookies();
            webViewActivity.mLoginPreference.cleanUser();
            webViewActivity.mLoginPreference.setUserName("");
            // The view updates are wrapped so that a failure there is only printed and does not
            // stop the logged-out flag, the logout page load and the flags below.
            try {
                webViewActivity.drawerLogin.setVisibility(View.VISIBLE);
                webViewActivity.drawerRegistration.setVisibility(View.VISIBLE);
                webViewActivity.drawerSeparator.setText(R.string.drawer_separator);
                webViewActivity.updateDrawer(false);
                webViewActivity.updateTopBar(false, "", "", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            new LoginPreference(webViewActivity.getApplicationContext()).setUserIsLogged(false);
            SettingsManager.getInstance(webViewActivity).getSettings(webViewActivity,
                    response -> webViewActivity.openWebView(webViewActivity.getFullUrlLogout("https://m.eprice.it/", response.getUrl_logout())));
            webViewActivity.mIsLogged = false;
            webViewActivity.mIsPushTokenSet = false;
            webViewActivity.mNeedRefreshPage = true;
        }
    }
}
