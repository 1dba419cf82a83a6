// Stand-in for Play services' com.google.android.gms.iid.InstanceIDListenerService (the real SDK is not served by Maven Central).
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with action com.google.android.gms.iid.InstanceID when the tokens have been renewed: the
 * old ones are dropped, so InstanceID hands out new ones, and onTokenRefresh is called.
 */
public class InstanceIDListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.gms.iid.InstanceID".equals(intent.getAction())) {
            getSharedPreferences(InstanceID.PREFS, MODE_PRIVATE).edit().clear().apply();
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
