// Stand-in for the Mapp (Appoxee) SDK's com.appoxee.push.fcm.MappMessagingService (the real SDK is not served by Maven Central).
package com.appoxee.push.fcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.appoxee.Appoxee;
import com.appoxee.push.PushDataReceiver;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The messaging service of the app's FCM messages. Started with action
 * com.google.firebase.MESSAGING_EVENT and the message in the extras, it calls onMessageReceived;
 * with action com.google.firebase.messaging.NEW_TOKEN and extra "token", onNewToken.
 */
public class MappMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Broadcasts the message's data ("id", "title", "alert"; "silent"="true" for a silent push) to the app's push receivers. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Intent push = new Intent("true".equals(data.get("silent")) ? PushDataReceiver.SILENT_PUSH : PushDataReceiver.PUSH_RECEIVED);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            push.putExtra(entry.getKey(), entry.getValue());
        }
        sendBroadcast(push.setPackage(getPackageName()));
    }

    public void onNewToken(String token) {
        Appoxee.instance().setPushToken(token);
    }
}
