package it.elsavio.ecommerce.eprice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import it.elsavio.ecommerce.eprice.tagmanager.TagManagerActivity;
import it.elsavio.ecommerce.eprice.utils.CallBack;
import it.elsavio.ecommerce.eprice.utils.dialogs.ConfirmCancelDialog;
import it.elsavio.ecommerce.eprice.utils.dialogs.ConfirmDialog;

/**
 * Base screen: reports connectivity changes while resumed and shows the app's dialogs.
 */
public class BaseActivity extends TagManagerActivity {

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            changedConnectionState(info != null && info.isConnected(), info == null ? -1 : info.getType());
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    /**
     * Called on every connectivity broadcast while the screen is resumed; type is a
     * ConnectivityManager.TYPE_* value, -1 with no network. By default a lost connection is shown.
     */
    protected void changedConnectionState(boolean isConnected, int type) {
        if (!isConnected && !isFinishing()) {
            Crouton.makeText(this, getString(R.string.alert_connection_off), Style.ALERT).show();
        }
    }

    /**
     * One-button dialog; the callback, if any, gets true when the button is pressed.
     */
    public void displayCustomDialog(String title, String message, String button, CallBack<Boolean> callBack) {
        ConfirmDialog.newInstace(title, message, button, callBack).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Two-button dialog from string resources; the callback gets true for confirm, false for cancel.
     */
    public void displayConfirmCancelDialog(int title, int message, int confirm, int cancel, CallBack<Boolean> callBack) {
        ConfirmCancelDialog.newInstance(title, message, confirm, cancel, callBack).show(getSupportFragmentManager(), "dialog");
    }

    public void displayDialog(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.default_button_ok, listener)
                .show();
    }
}
