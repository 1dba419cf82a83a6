// Stand-in for the Mapp (Appoxee) SDK's com.appoxee.Appoxee (the real SDK is not served by Maven Central).
package com.appoxee;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/** Started once by engage(Application); keeps the push opt-in and the push token across restarts. */
public class Appoxee {
    private static final Appoxee INSTANCE = new Appoxee();

    private SharedPreferences prefs;

    public static Appoxee instance() {
        return INSTANCE;
    }

    public static void engage(Application application) {
        INSTANCE.prefs = application.getSharedPreferences("appoxee", Context.MODE_PRIVATE);
    }

    /** Pushes are off until the user opts in. */
    public boolean isPushEnabled() {
        return prefs.getBoolean("push_enabled", false);
    }

    public void setPushEnabled(boolean enabled) {
        prefs.edit().putBoolean("push_enabled", enabled).apply();
    }

    public void setPushToken(String token) {
        prefs.edit().putString("push_token", token).apply();
    }
}
