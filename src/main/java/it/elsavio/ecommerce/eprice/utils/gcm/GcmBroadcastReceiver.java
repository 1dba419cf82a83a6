/*
 * Receives an incoming push broadcast and passes its extras on. From API 23 it schedules a
 * PushJobService job. Below API 23 it redirects the same intent to GcmService as a wakeful
 * service, which holds a wake lock until GcmService releases it after processing.
 */
package it.elsavio.ecommerce.eprice.utils.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import it.elsavio.ecommerce.eprice.utils.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GcmBroadcastReceiver", "[Push Notification] in arrivo");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            GcmService.PushJobService.scheduleJob(context, intent.getExtras());
        } else {
            ComponentName componentName = new ComponentName(context.getPackageName(), GcmService.class.getName());
            startWakefulService(context, intent.setComponent(componentName));
            setResultCode(Activity.RESULT_OK);
        }
    }

}
