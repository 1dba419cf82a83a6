/*
 * Responds to an instance ID token refresh by starting RegistrationIntentService.
 */
package it.elsavio.ecommerce.eprice;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class TokenUpdateListenerService extends InstanceIDListenerService{

    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, RegistrationIntentService.class));

    }
}
