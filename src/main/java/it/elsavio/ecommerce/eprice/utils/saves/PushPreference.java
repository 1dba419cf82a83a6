/*
 * Keeps three boolean flags in a private preferences file named by PUSH_PREFERENCES_KEY: whether
 * order push notifications are on, whether the enable dialog was shown, and whether to skip the
 * push login. Each flag reads as false until its setter commits a value, and a static helper
 * combines the order flag with the separate advertising flag.
 */
package it.elsavio.ecommerce.eprice.utils.saves;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreference {

    public static final String PUSH_ORDERS_KEY = "PSWKey";
    public static final String PUSH_ENABLE_DIALOG_SHOWED = "push_dialog_showed";
    public static final String PUSH_SKIP_LOGIN = "push_skip_login";

    public static final String PUSH_PREFERENCES_KEY = "push_preferences_key";
    private final SharedPreferences pushPreferences;

    public PushPreference(Context context) {
        pushPreferences = context.getSharedPreferences(
                PUSH_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public boolean isPushOrdersOn() {
        return pushPreferences.getBoolean(PUSH_ORDERS_KEY, false);
    }

    public void setPushOrders(boolean enable) {
        SharedPreferences.Editor editor = pushPreferences.edit();
        editor.putBoolean(PUSH_ORDERS_KEY, enable);
        editor.commit();
    }

    public boolean isPushDialogShowed() {
        return pushPreferences.getBoolean(PUSH_ENABLE_DIALOG_SHOWED, false);
    }

    public void setPushDialogShowed(boolean enable) {
        SharedPreferences.Editor editor = pushPreferences.edit();
        editor.putBoolean(PUSH_ENABLE_DIALOG_SHOWED, enable);
        editor.commit();
    }

    public boolean skipPushLogin() {
        return pushPreferences.getBoolean(PUSH_SKIP_LOGIN, false);
    }

    public void setSkipPushLogin(boolean enable) {
        SharedPreferences.Editor editor = pushPreferences.edit();
        editor.putBoolean(PUSH_SKIP_LOGIN, enable);
        editor.commit();
    }

    /**
     * True only when order pushes here and advertising pushes in PushAdsPreference's separate file
     * are both on; short-circuit evaluation skips building the PushAdsPreference when order pushes
     * are off.
     */
    public static boolean areAllActive(Context context) {
        return new PushPreference(context).isPushOrdersOn() &&
                new PushAdsPreference(context).isPushAdsOn();
    }
}
