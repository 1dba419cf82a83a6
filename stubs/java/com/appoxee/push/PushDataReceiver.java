// Stand-in for the Mapp (Appoxee) SDK's com.appoxee.push.PushDataReceiver (the real SDK is not served by Maven Central).
package com.appoxee.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.appoxee.Appoxee;

/**
 * Receives the push broadcasts (see MappMessagingService) and calls the method of their action.
 * A received push is shown as a notification whose tap and swipe come back here as PUSH_OPENED and
 * PUSH_DISMISSED; while push is disabled, received and silent pushes are dropped.
 */
public class PushDataReceiver extends BroadcastReceiver {
    public static final String PUSH_RECEIVED = "com.appoxee.PUSH_RECEIVED";
    public static final String PUSH_OPENED = "com.appoxee.PUSH_OPENED";
    public static final String PUSH_DISMISSED = "com.appoxee.PUSH_DISMISSED";
    public static final String SILENT_PUSH = "com.appoxee.SILENT_PUSH";
    private static final String CHANNEL_ID = "appoxee_push";

    private Context context;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        String action = intent.getAction();
        boolean enabled = Appoxee.instance().isPushEnabled();
        PushData pushData = new PushData(intent);
        if (PUSH_RECEIVED.equals(action) && enabled) {
            onPushReceived(pushData);
        } else if (SILENT_PUSH.equals(action) && enabled) {
            onSilentPush(pushData);
        } else if (PUSH_OPENED.equals(action)) {
            onPushOpened(pushData);
        } else if (PUSH_DISMISSED.equals(action)) {
            onPushDismissed(pushData);
        }
    }

    public void onPushReceived(PushData pushData) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(pushData.title)
                .setContentText(pushData.alert)
                .setAutoCancel(true)
                .setContentIntent(broadcast(PUSH_OPENED, pushData))
                .setDeleteIntent(broadcast(PUSH_DISMISSED, pushData));
        manager.notify((int) pushData.id, builder.build());
    }

    /** Opens the app. */
    public void onPushOpened(PushData pushData) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void onPushDismissed(PushData pushData) {
    }

    public void onSilentPush(PushData pushData) {
    }

    private PendingIntent broadcast(String action, PushData pushData) {
        Intent next = new Intent(intent).setAction(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, (int) pushData.id, next, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
