/*
 * Simulates push messages and checks their effects. push sends the broadcast the push service
 * would send, runs and cancels each job it schedules, then returns every notification posted so
 * far. The tests show that PushPreference (orders) and PushAdsPreference (ads) each gate their own
 * kind of message: URL messages need ads on, call messages need orders on. Other tests check that
 * a notification tap opens the URL or the dialer, that a refreshed token is passed to the page's
 * JavaScript, and that a missing Play Services shows the install dialog.
 */
package it.elsavio.ecommerce.eprice.push;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import apphost.AppHost;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.RegistrationIntentService;
import it.elsavio.ecommerce.eprice.SyncService;
import it.elsavio.ecommerce.eprice.TokenUpdateListenerService;
import it.elsavio.ecommerce.eprice.utils.gcm.GcmUtility;
import it.elsavio.ecommerce.eprice.utils.saves.GcmPreference;
import it.elsavio.ecommerce.eprice.utils.saves.PushAdsPreference;
import it.elsavio.ecommerce.eprice.utils.saves.PushPreference;
import it.elsavio.ecommerce.eprice.webview.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a push broadcast as the push service does and runs the jobs it scheduled as the system would. */
    private List<Notification> push(Intent extras) throws Exception {
        // The broadcast uses the RECEIVE action with the app's package as category, and carries
        // the message extras.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(extras));
        AppHost.runMainLooper(100);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Each pending job runs by building its JobService class and calling onStartJob
            // directly. The JobParameters carries only the job id and extras.
            JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, true, false, false, null, null, null));
            // The job is cancelled after it runs, so a later push call does not run it again.
            scheduler.cancel(job.getId());
        }
        // The notification manager keeps everything posted, so later calls return earlier
        // notifications too.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Intent tap(Notification notification) throws Exception {
        // Sending the content PendingIntent records the activity it starts on the application's
        // shadow.
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void urlPushShownOnlyWithAdsOnAndItsTapOpensTheUrl() throws Exception {
        String url = ReflectionHelpers.getField(AppHost.launch(), "mUrlHome") + "offerte";
        // This message form is one JSON extra, ePriceMessage, with a SHOW_URL action whose param
        // is the target URL.
        Intent message = new Intent().putExtra("ePriceMessage",
                "{\"text\":\"Offerta\",\"action\":{\"type\":\"SHOW_URL\",\"param\":\"" + url + "\"}}");
        new PushPreference(app).setPushOrders(true);
        // With only orders on, the URL message posts nothing.
        assertTrue(push(message).isEmpty());

        new PushAdsPreference(app).setPushAds(true);
        List<Notification> shown = push(message);
        assertEquals(1, shown.size());
        assertEquals("Offerta", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        Activity screen = Robolectric.buildActivity(WebViewActivity.class, tap(shown.get(0))).setup().get();
        AppHost.runMainLooper(1000);
        WebView webView = screen.findViewById(R.id.webview);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // The loaded URL has a query added, so it is compared only up to the "?".
        assertEquals(url, loaded.substring(0, loaded.indexOf('?')));

        // A later screen's result leaves the page where it is: the push URL was opened already.
        webView.loadUrl("about:blank");
        shadowOf(screen).clearNextStartedActivities();
        // Intercepting the scanCreditCard link starts an activity for a result, which is then
        // cancelled.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "eprice://scanCreditCard"));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppHost.runMainLooper(500);
        // The cancelled result leaves about:blank loaded, so the push URL is not opened a second
        // time.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void callPushShownOnlyWithOrdersOnAndItsTapDials() throws Exception {
        // This message form uses separate extras: ids, text, a CALL type, and a phonecall link as
        // param.
        Intent message = new Intent().putExtra("_mId", "5").putExtra("_dId", "9").putExtra("_msg", "Chiamaci")
                .putExtra("type", "CALL").putExtra("param", "eprice://phonecall?phone=0212345678");
        new PushAdsPreference(app).setPushAds(true);
        // With only ads on, the call message posts nothing.
        assertTrue(push(message).isEmpty());

        new PushPreference(app).setPushOrders(true);
        List<Notification> shown = push(message);
        assertEquals(1, shown.size());
        Intent dial = tap(shown.get(0));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tap opens the dialer with a tel: URI made from the link's phone parameter.
        assertEquals("tel:0212345678", dial.getDataString());
    }

    @Test
    public void refreshedTokenReachesThePage() throws Exception {
        Activity screen = AppHost.launch();
        // Older service starts are cleared, so the next one read must come from the token
        // listener.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(TokenUpdateListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Running the registration service stores the token in GcmPreference, and the page
        // receives it.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        AppHost.runMainLooper(500);

        String token = new GcmPreference(app).getRegistrationId();
        WebView webView = screen.findViewById(R.id.webview);
        // The token is sent as registerPushToken(token, 0) through a javascript: URL.
        assertEquals("javascript:registerPushToken('" + token + "',0);", shadowOf(webView).getLastLoadedUrl());

        // A stored token of this app version is posted again without a new registration.
        webView.loadUrl("about:blank");
        // With a token already stored, the page gets it again and no registration service starts.
        SyncService.registrationPushNotification(screen);
        AppHost.runMainLooper(100);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("javascript:registerPushToken('" + token + "',0);", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void hostWithoutPlayServicesGetsTheInstallDialog() throws Exception {
        Activity screen = AppHost.launch();
        // checkPlayServices returns false and shows a dialog, and the activity is not finished.
        assertFalse(GcmUtility.checkPlayServices(screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertFalse(screen.isFinishing());
    }
}
