/*
 * Static helpers for the map screens: checking and requesting location permission, building a
 * driving or walking Directions API request, converting dp to pixels, turning a drawable resource
 * into a bitmap, and checking whether location is on, with a dialog that opens the system location
 * settings. Callers usually check permission and location first, then request routes and draw
 * markers.
 */
package it.elsavio.ecommerce.eprice.maps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.LatLng;

import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.utils.Log;

public class Utils {

    private static final String LOG_TAG = "Utils";

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private Utils() {
    }

    /**
     * Either grant is enough, so a user who allowed only approximate location still counts as
     * having permission.
     */
    public static boolean hasLocationPermission(Context context) {
        boolean gotCoarseLocationPermission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean gotFineLocationPermission = ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return gotCoarseLocationPermission || gotFineLocationPermission;
    }

    /**
     * Asks only when neither permission is held, and then asks for both at once; the outcome comes
     * back to the activity's onRequestPermissionsResult under requestCode.
     */
    public static void requestLocationPermissions(Activity activity, int requestCode) {
        if (hasLocationPermission(activity)) {
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                requestCode);
    }

    /**
     * Coordinates are joined by plain double-to-string concatenation, so an origin of (45.5, 9.2)
     * gives origin=45.5,9.2; the mode is walking or driving, replies are in Italian, and the key
     * comes from a string resource.
     */
    public static String getDirectionsUrl(Context context, LatLng origin, LatLng dest,
                                          boolean walking) {
        return "https://maps.googleapis.com/maps/api/directions/json"
                + "?origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + dest.latitude + "," + dest.longitude
                + "&mode=" + (walking ? "walking" : "driving")
                + "&language=IT"
                + "&key=" + context.getString(R.string.directions_api_key);
    }

    /**
     * The cast truncates toward zero: at density 2.5, 3 dp gives 7.5 and then 7 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The bitmap takes the drawable's intrinsic size and the drawable is stretched to cover all of
     * it; before Lollipop the drawable is wrapped and mutated first, so changes to it stay off the
     * shared resource state.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The network provider is checked first and wins at once; GPS is queried only when network is
     * off. A provider whose check throws is logged and treated as disabled.
     */
    public static boolean isLocationOn(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Can not check Network Location!", ex);
        }

        if (networkEnabled) {
            return true;
        }

        try {
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Can not check GPS!", ex);
        }

        return gpsEnabled;
    }

    /**
     * The dialog has only a positive button, which opens the system location settings from the
     * given context.
     */
    public static void showLocationEnableDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.dialog_gps_text))
                .setPositiveButton(context.getResources().getString(R.string.dialog_gps_open_settings), (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(intent);
                })
                .show();
    }
}
