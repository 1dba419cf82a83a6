/*
 * Stores push-registration state in a private preferences file: the registration id, the app
 * version code saved with it, and a flag marking that an extra registration step was done. Every
 * setter commits synchronously, so the value is written to disk when the call returns.
 */
package it.elsavio.ecommerce.eprice.utils.saves;

import android.content.Context;
import android.content.SharedPreferences;

public class GcmPreference {

    public static final String GCM_PREFERENCES_KEY = "GoogleCloudMessagingPreferences";

    /**
     * Property Adobe: flag che indica se la registrazione su Adobe è stata eseguita.
     */
    public static final String PROPERTY_REG_ADOBE = "GoogleCloudMessagingRegIdAdobe";

    /**
     * Property: questa è il registration ID memorizzato nel gcm_preferences_key.
     */
    public static final String PROPERTY_REG_ID = "GoogleCloudMessagingRegId";
    public static final String PROPERTY_APP_VERSION = "GoogleCloudMessagingAppVersion";

    private SharedPreferences cgmPreferences;

    public GcmPreference(Context context) {
        this.cgmPreferences =
                context.getSharedPreferences(GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Returns false until the flag has been set.
     */
    public Boolean getAdobeRegistrationPerform() {
        return this.cgmPreferences.getBoolean(PROPERTY_REG_ADOBE, false);
    }

    public void setAdobeRegistrationPerform(Boolean adobe) {
        SharedPreferences.Editor editor = this.cgmPreferences.edit();
        editor.putBoolean(PROPERTY_REG_ADOBE, adobe);
        editor.commit();
    }

    public String getRegistrationId() {
        return this.cgmPreferences.getString(PROPERTY_REG_ID, "");
    }

    public void setRegistrationId(String clientId) {
        SharedPreferences.Editor editor = this.cgmPreferences.edit();
        editor.putString(PROPERTY_REG_ID, clientId);
        editor.commit();
    }

    /**
     * Integer.MIN_VALUE when nothing has been saved, a value that a positive version code such as
     * the one from GcmUtility.getAppVersion never equals.
     */
    public int getAppPrefVersion() {
        return this.cgmPreferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    }

    public void setAppPrefVersion(int versionCode) {
        SharedPreferences.Editor editor = this.cgmPreferences.edit();
        editor.putInt(PROPERTY_APP_VERSION, versionCode);
        editor.commit();
    }

}
