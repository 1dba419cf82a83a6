/*
 * Builds and posts local notifications for three kinds of push message: one that opens a URL in
 * WebViewActivity, one that passes it a location, and one that opens the phone dialer. Each method
 * takes the same steps: build the target Intent with analytics extras, wrap it in a PendingIntent,
 * create its channel on Android 8 and later, then build and post the notification. All three post
 * under the id NOTIFICATION_USER, so a new notification replaces whichever one is showing. mId and
 * dId travel as extras to the opened screen.
 */
package it.elsavio.ecommerce.eprice.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.model.PushMessage;
import it.elsavio.ecommerce.eprice.webview.WebViewActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushNotificationFilterUtils {

    private static final int NOTIFICATION_USER = 448624;
    private static final int NOTIFICATION_ADS = 1;

    /**
     * Serves both as the notification title and as each channel's user-visible name.
     */
    public static final String NOTIFICATION_TITLE = "[ePRICE]";
    /**
     * Extra keys that tell the opened screen the launch came from a push and carry the action type
     * and message text for analytics.
     */
    public static final String IS_FROM_PUSH="IS_FROM_PUSH";
    public static final String NAME_FOR_ANALYTICS="NAME_FOR_ANALYTICS";
    public static final String TYPE_FOR_ANALYTICS="TYPE_FOR_ANALYTICS";

    /**
     * Opens WebViewActivity on the URL held in the action's param. ePriceMessage and its action
     * must be non-null, because their getters are called without checks.
     */
    public static void sendNotification(Context context, PushMessage.EPriceMessage ePriceMessage, String mId, String dId,int defaultSetting){
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent in = new Intent(context, WebViewActivity.class);
        // SINGLE_TOP delivers the intent to a WebViewActivity already on top of the stack instead
        // of starting another copy.
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.putExtra(IS_FROM_PUSH,true);
        in.putExtra(TYPE_FOR_ANALYTICS,ePriceMessage.getAction().getType());
        in.putExtra(NAME_FOR_ANALYTICS,ePriceMessage.getText());
        in.putExtra("extra_url_to_open",ePriceMessage.getAction().getParam());
        // The id extras are added only when dId is non-null, and mId is copied as is, even if it
        // is null.
        if (dId!=null&&dId!= null){
            in.putExtra("_dId",dId);
            in.putExtra("_mId",mId);
        }

        // PendingIntents are matched without comparing extras, so this method and the directions
        // one share request code 0 and a single PendingIntent. FLAG_UPDATE_CURRENT replaces its
        // extras with those of the latest post.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 , in, PendingIntent.FLAG_UPDATE_CURRENT);

        //Channel for o+
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ePRICE_00";// The id of the channel.
            CharSequence name = NOTIFICATION_TITLE; // The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Creating a channel that already exists keeps its first importance and vibration
            // settings, so repeating this on every post changes nothing the user set.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription("ePRICE notifications");
            mChannel.enableVibration(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder mBuilder;

        // The builder's channel id must match the channel created above, or Android 8 and later
        // will not show the notification.
        mBuilder = new NotificationCompat.Builder(context,"ePRICE_00")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_logo_eprice)
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(ePriceMessage.getText());

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(ePriceMessage.getText());
        bigTextStyle.setBigContentTitle(NOTIFICATION_TITLE);

        mBuilder.setStyle(bigTextStyle);
        mBuilder.setContentIntent(pendingIntent);
        // defaultSetting is a NotificationCompat DEFAULT_* bit mask, for example DEFAULT_ALL (-1)
        // for sound, vibration and lights. A value of 0 leaves the builder's defaults unchanged.
        if (defaultSetting!= 0) mBuilder.setDefaults(defaultSetting);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_USER, mBuilder.build());
        }
    }

    /**
     * Same flow as sendNotification, on its own channel, but WebViewActivity receives the param as
     * a location and may also receive the action's getIdPickPay value.
     */
    public static void sendNotificationDirections(Context context, PushMessage.EPriceMessage ePriceMessage, String mId, String dId, int defaultSetting){
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent in = new Intent(context, WebViewActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.putExtra(IS_FROM_PUSH,true);
        in.putExtra(TYPE_FOR_ANALYTICS,ePriceMessage.getAction().getType());
        in.putExtra(NAME_FOR_ANALYTICS,ePriceMessage.getText());
        in.putExtra("extra_location",ePriceMessage.getAction().getParam());
        // The extra is left out when the value is null or empty, so the screen sees no key rather
        // than an empty one.
        if (!TextUtils.isEmpty(ePriceMessage.getAction().getIdPickPay()))
            in.putExtra("extra_pick_pay",ePriceMessage.getAction().getIdPickPay());
        if (dId!=null&&dId!= null){
            in.putExtra("_dId",dId);
            in.putExtra("_mId",mId);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 , in, PendingIntent.FLAG_UPDATE_CURRENT);

        //Channel for o+
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A separate channel lets users control these notifications apart from the URL ones.
            String CHANNEL_ID = "ePRICE_01";// The id of the channel.
            CharSequence name = NOTIFICATION_TITLE; // The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription("ePRICE notifications");
            mChannel.enableVibration(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(context,"ePRICE_01")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_logo_eprice)
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(ePriceMessage.getText());

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(ePriceMessage.getText());
        bigTextStyle.setBigContentTitle(NOTIFICATION_TITLE);

        mBuilder.setStyle(bigTextStyle);
        mBuilder.setContentIntent(pendingIntent);
        if (defaultSetting!= 0) mBuilder.setDefaults(defaultSetting);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_USER, mBuilder.build());
        }
    }

    /**
     * Opens the dialer with a number taken from the action param. If the param does not match the
     * pattern, nothing is posted.
     */
    public static void sendNotificationCall(Context context, PushMessage.EPriceMessage ePriceMessage, String mId, String dId, int defaultSetting){
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The group captures everything after "phone=" to the end of the param. A param made of
        // the fixed prefix followed by phone=5551234 gives 5551234 and intent data tel:5551234.
        Pattern pattern = Pattern.compile("eprice://phonecall\\?phone=(.*)");

        Matcher m = pattern.matcher(ePriceMessage.getAction().getParam());
        if (m.find()){
            String phone = m.group(1);

            // ACTION_DIAL only opens the dialer with the number filled in. It places no call and
            // needs no call permission.
            Intent in = new Intent(Intent.ACTION_DIAL);
            in.setData(Uri.parse("tel:" + phone));

            if (dId != null && dId != null) {
                in.putExtra("_dId", dId);
                in.putExtra("_mId", mId);
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

            //Channel for o+
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "ePRICE_02";// The id of the channel.
                CharSequence name = NOTIFICATION_TITLE; // The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription("ePRICE notifications");
                mChannel.enableVibration(true);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            NotificationCompat.Builder mBuilder;

            // Auto-cancel is off, so tapping the notification leaves it in place until it is
            // dismissed or replaced.
            mBuilder = new NotificationCompat.Builder(context, "ePRICE_02")
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.ic_logo_eprice)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setContentText(ePriceMessage.getText());

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(ePriceMessage.getText());
            bigTextStyle.setBigContentTitle(NOTIFICATION_TITLE);

            mBuilder.setStyle(bigTextStyle);
            mBuilder.setContentIntent(pendingIntent);
            if (defaultSetting != 0) mBuilder.setDefaults(defaultSetting);
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_USER, mBuilder.build());
            }
        }
    }
}
