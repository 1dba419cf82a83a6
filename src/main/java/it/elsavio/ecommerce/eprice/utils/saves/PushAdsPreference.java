/*
 * Holds a single advertising-push opt-in flag in its own private preferences file, separate from
 * PushPreference, and reads it as false until setPushAds commits a value.
 */
package it.elsavio.ecommerce.eprice.utils.saves;

import android.content.Context;
import android.content.SharedPreferences;

public class PushAdsPreference {

    public static final String PUSH_ADS_KEY = "PSW_ads_Key";

    public static final String PUSH_ADS_PREFERENCES_KEY = "push_ads_preferences_key";
    private final SharedPreferences pushPreferences;

    public PushAdsPreference(Context context) {
        pushPreferences = context.getSharedPreferences(
                PUSH_ADS_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public boolean isPushAdsOn() {
        return pushPreferences.getBoolean(PUSH_ADS_KEY, false);
    }

    public void setPushAds(boolean enable) {
        SharedPreferences.Editor editor = pushPreferences.edit();
        editor.putBoolean(PUSH_ADS_KEY, enable);
        // commit writes synchronously, so the flag is stored before setPushAds returns.
        editor.commit();
    }
}
