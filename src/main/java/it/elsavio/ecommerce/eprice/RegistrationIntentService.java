/*
 * Runs on the IntentService worker thread. It asks InstanceID for a token under the app's sender
 * id and saves it with the current app version, so that SyncService.registrationPushNotification
 * can post the stored token later instead of starting this service again. It then hands the token
 * to SyncService.postOnBus.
 */
package it.elsavio.ecommerce.eprice;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.gcm.GcmUtility;
import it.elsavio.ecommerce.eprice.utils.saves.GcmPreference;

import java.io.IOException;

/**
 * Gets a push token, stores it with the app version and posts it on App's bus.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken blocks on the network, which is allowed because onHandleIntent runs off the
            // main thread. An IOException skips both the save and the post.
            String token = InstanceID.getInstance(this).getToken(GcmUtility.getSenderId(this), "GCM");
            GcmPreference preference = new GcmPreference(this);
            preference.setRegistrationId(token);
            // Storing the version means that after an app update the versions differ, so
            // registrationPushNotification requests a new token.
            preference.setAppPrefVersion(GcmUtility.getAppVersion(this));
            SyncService.postOnBus(this, token);
        } catch (IOException e) {
            Log.e(TAG, "Can not get the push token", e);
        }
    }
}
