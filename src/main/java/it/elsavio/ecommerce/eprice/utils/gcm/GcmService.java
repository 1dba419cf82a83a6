/*
 * Turns a push payload into a user notification through two entry paths that meet in processPush.
 * Below API 23 the receiver starts this IntentService with the raw intent. From API 23, getExtras
 * copies the extras into a PersistableBundle and a JobScheduler job delivers them to
 * PushJobService.onStartJob. processPush builds the message, maps its action type to a code, and
 * shows a notification only if the matching user switch is on. Both paths read the same nine
 * string keys, so a new field must be added in getExtras, onStartJob and onHandleIntent.
 */
package it.elsavio.ecommerce.eprice.utils.gcm;

import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import it.elsavio.ecommerce.eprice.model.PushMessage;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.PushNotificationFilterUtils;
import it.elsavio.ecommerce.eprice.utils.saves.PushAdsPreference;
import it.elsavio.ecommerce.eprice.utils.saves.PushPreference;

import java.util.HashMap;
import java.util.Map;

public class GcmService extends IntentService {

    private static final String TAG = "[ePRICE] GcmService";

    /**
     * The name given to super names the IntentService worker thread, on which onHandleIntent
     * handles one intent at a time.
     */
    public GcmService() {
        super("GcmIntentService");
    }

    /**
     * Job-based path used from API 23. JobService callbacks run on the app's main thread, so the
     * push is processed synchronously there.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static class PushJobService extends JobService {

        /**
         * Log TAG.
         */
        private static final String TAG = "PushJobService";
        /**
         * Static counter that lives only as long as the process, so after a restart the ids begin
         * again from the same starting value.
         */
        private static int jobId = 13543;

        /**
         * All work finishes before this method returns. Returning false tells the scheduler that
         * nothing is still running for this job.
         */
        @Override
        public boolean onStartJob(JobParameters params) {
            Log.d(TAG, "Starting job");

            PersistableBundle extras = params.getExtras();
            GcmService.processPush(getApplicationContext(),
                    extras.getString("message_type"),
                    extras.getString("ePriceMessage"),
                    extras.getString("from"),
                    extras.getString("collapse_key"),
                    extras.getString("_mId"),
                    extras.getString("_dId"),
                    extras.getString("_msg"),
                    extras.getString("param"),
                    extras.getString("type")
            );

            jobFinished(params, false);
            return false;
        }

        /**
         * Returning true asks the scheduler to reschedule the job if the system stops it while it
         * is running.
         */
        @Override
        public boolean onStopJob(JobParameters params) {
            Log.d(TAG, "Stopping job");

            return true;
        }

        public static void scheduleJob(Context context, Bundle bundle) {
            Log.d(TAG, "Scheduling job");

            //Build job
            ComponentName jobSvc = new ComponentName(context, PushJobService.class);
            // Each push takes the next job id, so a push that arrives while an earlier job is still
            // pending does not replace that job.
            JobInfo.Builder builder = new JobInfo.Builder(jobId++, jobSvc);
            // The 3000 ms override deadline makes the job run within that time even if no other
            // condition is met. Charging is not required, so the job does not wait for a charger.
            builder.setOverrideDeadline(3000)
                    .setRequiresCharging(false);

            //Add extras to bundle
            builder.setExtras(getExtras(bundle));

            //Start the jobscheduler service
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // If no scheduler service is returned, nothing is scheduled and the push is not
            // processed.
            if (scheduler != null) {
                scheduler.schedule(builder.build());
            }
        }

    }

    /**
     * JobInfo extras accept only persistable types, so the nine known string keys are copied one
     * by one. A key absent from the bundle is stored as null, and any other keys in the push are
     * dropped.
     */
    public static PersistableBundle getExtras(Bundle bundle) {
        PersistableBundle extras = new PersistableBundle();

        extras.putString("message_type", bundle.getString("message_type"));
        extras.putString("ePriceMessage", bundle.getString("ePriceMessage"));
        extras.putString("from", bundle.getString("from"));
        extras.putString("collapse_key", bundle.getString("collapse_key"));
        extras.putString("_mId", bundle.getString("_mId"));
        extras.putString("_dId", bundle.getString("_dId"));
        extras.putString("_msg", bundle.getString("_msg"));
        extras.putString("param", bundle.getString("param"));
        extras.putString("type", bundle.getString("type"));

        return extras;
    }

    /**
     * Entry for the pre-API-23 path. The intent is the one the receiver retargeted at this
     * service, with the push extras unchanged.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        //Perform intent
        processPush(this,
                intent.getStringExtra("message_type"),
                intent.getStringExtra("ePriceMessage"),
                intent.getStringExtra("from"),
                intent.getStringExtra("collapse_key"),
                intent.getStringExtra("_mId"),
                intent.getStringExtra("_dId"),
                intent.getStringExtra("_msg"),
                intent.getStringExtra("param"),
                intent.getStringExtra("type")
        );

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Il wake lock viene acquisito dal receiver solo sotto API 23
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Shared by both entry paths. Any exception thrown while handling the message, including one
     * from a missing or malformed message, is caught by the outer try and only logged, so the
     * worker or job never crashes on a bad push.
     */
    private static void processPush(Context context, String messageType, String ePriceMessage,
                                    String from, String collapse_key, String mId, String dId,
                                    String msg, String param, String type) {
        Log.i("GcmBroadcastReceiver", "[Push Notification] avviato servizio GCM");

        PushPreference pushPreferenceSave = new PushPreference(context);
        PushAdsPreference pushAdPreferenceSave = new PushAdsPreference(context);

        try {
            // A null message type counts as a normal push. Any type other than "gcm", compared
            // case-insensitively, is skipped without a notification.
            if ((messageType == null || "gcm".equalsIgnoreCase(messageType))) {
                PushMessage.EPriceMessage pricePushMessage = null;
                // When both _mId and _dId are non-empty, the message is assembled from _msg, param
                // and type. Otherwise the whole message must arrive as JSON in ePriceMessage, and
                // Gson gives null for a null string, which ends processing in the outer catch.
                if (!TextUtils.isEmpty(mId) && !TextUtils.isEmpty(dId)) {
                    // Build the message from the separate push fields
                    pricePushMessage = new PushMessage().getInstance();
                    pricePushMessage.setText(msg);
                    pricePushMessage.getAction().setParam(param);
                    pricePushMessage.getAction().setType(type);
                } else {
                    pricePushMessage = new Gson().fromJson(ePriceMessage, PushMessage.EPriceMessage.class);
                }

                Log.i(TAG, "[Push Notification] " +
                        "Received: " +
                        "from: " + from + " " +
                        "collapse: " + collapse_key + " " +
                        "ePriceMessage: " + ePriceMessage);
                Log.i(TAG, "[Push Notification] " + new Gson().toJson(pricePushMessage));

                String action = pricePushMessage.getAction().getType();

                // Push tracking data.
                try {
                    Map<String, String> data = new HashMap<>(4);
                    data.put("tipoNotifica", action);
                    data.put("track_type", "page_view");
                    data.put("nomeNotifica", pricePushMessage.getText());
                    data.put("visualizzaNotifica", "1");
                } catch (Exception e) {
                    Log.e("[ePRICE] GcmService", "Can not log Push event!", e);
                }

                // The type string is first mapped to a code, and any unknown type keeps -1, which
                // matches no case below, so nothing is shown. For example "SHOW_MAP" gives 2 and
                // uses the directions variant. A null type makes the string switch throw, which
                // the outer catch logs.
                int action_value = -1;
                switch (action) {
                    case "SHOW_URL":
                        action_value = 0;
                        break;
                    case "SHOW_ORDER":
                        action_value = 1;
                        break;
                    case "SHOW_MAP":
                        action_value = 2;
                        break;
                    case "CALL":
                        action_value = 3;
                        break;
                }
                // SHOW_URL is gated by the ads switch. SHOW_ORDER, SHOW_MAP and CALL share the
                // orders switch and differ only in which sendNotification variant builds the
                // notification.
                switch (action_value) {
                    case 0:
                        if (pushAdPreferenceSave.isPushAdsOn())
                            PushNotificationFilterUtils.sendNotification(context.getApplicationContext(), pricePushMessage, mId, dId, NotificationCompat.DEFAULT_ALL);
                        break;
                    case 1:
                        if (pushPreferenceSave.isPushOrdersOn())
                            PushNotificationFilterUtils.sendNotification(context.getApplicationContext(), pricePushMessage, mId, dId, NotificationCompat.DEFAULT_ALL);
                        break;
                    case 2:
                        if (pushPreferenceSave.isPushOrdersOn())
                            PushNotificationFilterUtils.sendNotificationDirections(context.getApplicationContext(), pricePushMessage, mId, dId, NotificationCompat.DEFAULT_ALL);
                        break;
                    case 3:
                        if (pushPreferenceSave.isPushOrdersOn())
                            PushNotificationFilterUtils.sendNotificationCall(context.getApplicationContext(), pricePushMessage, mId, dId, NotificationCompat.DEFAULT_ALL);
                        break;
                }

                Log.i(TAG, "Received: " + ePriceMessage);
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
            }
        } catch (Exception e) {
            Log.e(TAG, "An error occurred during push perform", e);
        }

    }

}
