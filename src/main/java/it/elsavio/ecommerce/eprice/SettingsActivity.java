/*
 * Binds four switches to PushPreference, PushAdsPreference and LoginPreference. onCreate only
 * finds the views. onResume builds fresh preference objects and rebinds every switch through show,
 * so values changed while the screen was away appear when it returns. Each listener writes its
 * preference at once, and the two push listeners also recompute Appoxee's single push flag from
 * both opt-ins.
 */
package it.elsavio.ecommerce.eprice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.appoxee.Appoxee;

import it.elsavio.ecommerce.eprice.utils.saves.LoginPreference;
import it.elsavio.ecommerce.eprice.utils.saves.PushAdsPreference;
import it.elsavio.ecommerce.eprice.utils.saves.PushPreference;

/**
 * App settings: order and offer push opt-ins (Appoxee push stays on while either is on),
 * autologin and fingerprint login. Each switch shows its saved value and writes it on change.
 */
public class SettingsActivity extends BaseActivity {

    private SwitchCompat pushOrders;
    private SwitchCompat pushAds;
    private SwitchCompat autologin;
    private SwitchCompat fingerprint;

    /**
     * Launches with no extras, because the screen reads all of its state from the preferences.
     */
    public static void startActivitySettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        pushOrders = findViewById(R.id.settings_push_orders);
        pushAds = findViewById(R.id.settings_push_ads);
        autologin = findViewById(R.id.settings_autologin);
        fingerprint = findViewById(R.id.settings_fingerprint);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreated on each resume. The listeners below capture these instances, and each listener
        // also reads the other push opt-in at the moment of the toggle.
        PushPreference pushPreference = new PushPreference(this);
        PushAdsPreference pushAdsPreference = new PushAdsPreference(this);
        LoginPreference loginPreference = new LoginPreference(this);

        show(pushOrders, pushPreference.isPushOrdersOn(), (view, on) -> {
            pushPreference.setPushOrders(on);
            // Turning orders off while offers are on leaves push enabled (false || true). Push is
            // disabled only when both switches are off.
            Appoxee.instance().setPushEnabled(on || pushAdsPreference.isPushAdsOn());
        });
        show(pushAds, pushAdsPreference.isPushAdsOn(), (view, on) -> {
            pushAdsPreference.setPushAds(on);
            // Mirror of the orders switch: offers off with orders on gives true, so push stays
            // enabled.
            Appoxee.instance().setPushEnabled(on || pushPreference.isPushOrdersOn());
        });
        show(autologin, loginPreference.isAutologinOn(), (view, on) -> loginPreference.setAutologin(on));
        show(fingerprint, loginPreference.isLoginFingerprintEnabled(), (view, on) -> {
            loginPreference.setLoginFingerprintEnabled(on);
            if (!on) {
                // LoginActivity offers fingerprint login whenever these credentials exist.
                loginPreference.setGenericFingerLoginRequest(null);
            }
        });
    }

    /**
     * The listener is detached before setChecked, so loading the saved value does not fire a
     * listener and write the value back or call Appoxee. It is attached again only after the
     * switch shows the stored state.
     */
    private void show(SwitchCompat view, boolean on, CompoundButton.OnCheckedChangeListener listener) {
        view.setOnCheckedChangeListener(null);
        view.setChecked(on);
        view.setOnCheckedChangeListener(listener);
    }
}
