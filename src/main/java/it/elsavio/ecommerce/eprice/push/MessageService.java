/*
 * A Firebase messaging service that hands incoming messages and refreshed tokens, unchanged, to
 * the push SDK's base service.
 */
package it.elsavio.ecommerce.eprice.push;

import com.appoxee.push.fcm.MappMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessageService extends MappMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
