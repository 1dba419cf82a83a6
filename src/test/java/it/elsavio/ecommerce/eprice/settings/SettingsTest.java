/*
 * Opens Settings from the drawer and checks that each switch starts from the stored preference and
 * writes it back when clicked. The login switches work on LoginPreference; turning fingerprint off
 * also clears the stored fingerprint request. The two push switches write PushPreference and
 * PushAdsPreference, and Appoxee push stays enabled while either is on.
 */
package it.elsavio.ecommerce.eprice.settings;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appoxee.Appoxee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apphost.AppHost;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.SettingsActivity;
import it.elsavio.ecommerce.eprice.utils.saves.LoginPreference;
import it.elsavio.ecommerce.eprice.utils.saves.PushAdsPreference;
import it.elsavio.ecommerce.eprice.utils.saves.PushPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void drawerEntryOpensSettingsWhoseSwitchesWriteTheirPreferences() throws Exception {
        Activity main = AppHost.launch();
        LoginPreference login = new LoginPreference(main);
        // Seeds autologin off and fingerprint on with stored credentials, so both switches have a
        // known start state.
        login.setAutologin(false);
        login.setLoginFingerprintEnabled(true);
        login.saveLoginFingerInfo("user@mail.example", "secret", "crypt");

        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 1080, 1920);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if ("Impostazioni".contentEquals(((TextView) drawer.getChildAt(i).findViewById(R.id.text)).getText()))
                drawer.getChildAt(i).performClick();
        }
        // The drawer click must have started SettingsActivity, which is then built with that
        // Intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

        SwitchCompat autologin = settings.findViewById(R.id.settings_autologin);
        SwitchCompat fingerprint = settings.findViewById(R.id.settings_fingerprint);
        assertFalse(autologin.isChecked());
        assertTrue(fingerprint.isChecked());
        autologin.performClick();
        assertTrue(login.isAutologinOn());
        fingerprint.performClick();
        assertFalse(login.isLoginFingerprintEnabled());
        // Turning fingerprint off also removes the stored fingerprint login request.
        assertNull(login.getGenericLoginFingerRequest());

        click(settings, R.id.settings_push_orders);
        assertTrue(new PushPreference(settings).isPushOrdersOn());
        // Turning orders on enables Appoxee push.
        assertTrue(Appoxee.instance().isPushEnabled());
        click(settings, R.id.settings_push_ads);
        assertTrue(new PushAdsPreference(settings).isPushAdsOn());
        click(settings, R.id.settings_push_orders);
        // Orders are now off but ads are still on, so Appoxee push stays enabled.
        assertTrue(Appoxee.instance().isPushEnabled());
        click(settings, R.id.settings_push_ads);
        // With both switches off, Appoxee push is disabled.
        assertFalse(Appoxee.instance().isPushEnabled());
    }

    private static void click(Activity settings, int id) {
        // Each call clicks the switch once, so a second click on the same id turns it back off.
        settings.findViewById(id).performClick();
    }
}
