/*
 * Static helpers for push setup. They check that Google Play Services is usable, read the stored
 * registration id, and read the sender id and version code of this package. checkPlayServices
 * shows UI and may finish the activity, so it needs a live activity on the main thread. The other
 * methods only read preferences or package data.
 */
package it.elsavio.ecommerce.eprice.utils.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.saves.GcmPreference;

public class GcmUtility {

    private static final String TAG = "GcmUtility";

    /**
     * Request code passed to the error dialog, so the activity can recognise the result of the
     * resolution flow when it returns.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only on SUCCESS. For a resolvable error it shows the dialog unless the activity
     * is already finishing. If no dialog can be built, it shows a toast and finishes the activity
     * instead. An unresolvable error also shows a toast and finishes the activity. Every failure
     * returns false.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog dialog = googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST);
                if (dialog == null) {
                    Toast.makeText(activity, "Please check Google Play Services.", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Google Play Services dialog error!");
                    activity.finish();
                } else {
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                }
            } else {
                Toast.makeText(activity, "This device is not supported.", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Google Play Services availability error!");
                activity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gives "" both when nothing is stored and when the stored id is empty, so callers should test
     * for emptiness rather than null.
     */
    public static String getRegistrationIdFromPref(Activity activity) {
        GcmPreference cgmPreferenceStorage = new GcmPreference(activity);
        String registrationId = cgmPreferenceStorage.getRegistrationId();
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(activity.getClass().getSimpleName(), "Registration not found.");
            return "";
        }
        return registrationId;
    }

    /**
     * A NameNotFoundException is only printed, which leaves appInfo null and leads to the
     * IllegalStateException. The id is read from the manifest meta-data key SENDER_ID.
     */
    public static String getSenderId(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo == null)
            throw new IllegalStateException("SENDER ID NOT FOUND IN MANIFEST");
        return appInfo.metaData.getString("SENDER_ID");
    }

    /**
     * Looks up this app's own package, so the lookup is expected to succeed. If it fails, the
     * failure is turned into an unchecked RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
