/*
 * Receives push lifecycle events from the push SDK and passes each one to the base class, so the
 * SDK's default handling still runs. Only a received push adds anything of its own, a log entry
 * with the push title.
 */
package it.elsavio.ecommerce.eprice.push;

import com.appoxee.push.PushData;
import com.appoxee.push.PushDataReceiver;

import it.elsavio.ecommerce.eprice.utils.Log;

public class MappPushReceiver extends PushDataReceiver {

    private static final int NOTIFICATION_USER = 448624;
    private static final int NOTIFICATION_ADS = 1;

    public static final String NOTIFICATION_TITLE = "[ePRICE]";
    public static final String IS_FROM_PUSH="IS_FROM_PUSH";
    public static final String NAME_FOR_ANALYTICS="NAME_FOR_ANALYTICS";
    public static final String TYPE_FOR_ANALYTICS="TYPE_FOR_ANALYTICS";
    public static final String TAG = "MappPushReceiver";

    @Override
    public void onPushReceived(PushData pushData) {
        super.onPushReceived(pushData);
        // The title is read straight from the PushData field and goes through the local Log class.
        Log.i(TAG, "Appoxee: recive push:" + pushData.title);
    }


    @Override
    public void onPushOpened(PushData pushData) {
        // Opened, dismissed and silent events add nothing beyond the base handling.
        super.onPushOpened(pushData);
    }

    @Override
    public void onPushDismissed(PushData pushData) {
        super.onPushDismissed(pushData);
    }

    @Override
    public void onSilentPush(PushData pushData) {
        super.onSilentPush(pushData);
    }
}
