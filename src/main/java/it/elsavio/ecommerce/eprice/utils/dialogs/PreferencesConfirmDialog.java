/*
 * Shows a confirmation dialog that plays the preferences_saved GIF and closes via a close view.
 * The callback, settable through newInstace or the setter, receives "close" after the dialog is
 * dismissed by that view. An empty arguments bundle is attached, and onCreate reads nothing from
 * it.
 */
package it.elsavio.ecommerce.eprice.utils.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.utils.CallBack;

public class PreferencesConfirmDialog extends DialogFragment {

    Dialog dialog;
    View view;
    View close;
    ImageView image;
    /**
     * Only the close view triggers it, always with the string "close".
     */
    CallBack<String> onUserInteraction;

    public CallBack<String> getOnUserInteraction() {
        return onUserInteraction;
    }

    public void setOnUserInteraction(CallBack<String> onUserInteraction) {
        this.onUserInteraction = onUserInteraction;
    }

    /**
     * The callback lives in a field, not in the bundle, so a system-recreated instance has none
     * until setOnUserInteraction is called.
     */
    public static PreferencesConfirmDialog newInstace(CallBack<String> onUserInteraction) {
        PreferencesConfirmDialog fragment = new PreferencesConfirmDialog();
        fragment.setOnUserInteraction(onUserInteraction);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(),
                R.style.CustomDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null root; the close and image views are looked up in it next.
        view = inflater.inflate(R.layout.dialog_preferences_confirm, null);

        alertDialog.setView(view);
        close = view.findViewById(R.id.close);
        image = view.findViewById(R.id.image);
        // Glide loads with the application context, so the request is not tied to this fragment's
        // lifecycle.
        Glide.with(App.getContext()).asGif().load(R.drawable.preferences_saved).into(image);
        // The listener reads the dialog field at click time, after it is assigned below, so wiring
        // it before create() is safe.
        close.setOnClickListener(v -> {
            dialog.dismiss();
            if (onUserInteraction != null) {
                onUserInteraction.onCallBack("close");
            }
        });
        dialog = alertDialog.create();
        // Done before the dialog is shown, while window features can still be requested.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Returns the layout inflated in onCreateDialog, or null if that has not run.
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing dialog means no window to configure.
        if (getDialog() == null) {
            return;
        }

        getDialog().getWindow().setWindowAnimations(
                -1);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getDialog() == null) {
            // Same guard as onStart: no dialog, no window change.
            return;
        }

        getDialog().getWindow().setWindowAnimations(
                -1);
    }

}
