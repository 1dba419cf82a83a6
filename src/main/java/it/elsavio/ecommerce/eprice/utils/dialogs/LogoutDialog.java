/*
 * Shows a confirm/cancel dialog whose texts come from the dialog_confirm_cancel layout itself,
 * because no title, message or labels are set here. newInstace only stores the callback. The
 * button reports true and cancel reports false, each after dismissing the dialog.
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
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.utils.CallBack;
import it.elsavio.ecommerce.eprice.utils.Log;

public class LogoutDialog extends DialogFragment {

    /**
     * Each instance keeps the callback that its newInstace call was given.
     */
    CallBack<Boolean> onButtonPressed;

    Dialog dialog;
    /**
     * Created in onCreateDialog and returned by onCreateView.
     */
    View view;
    Button vButton;
    Button vCancel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Takes no arguments. Only the callback is set.
     */
    public static LogoutDialog newInstace(CallBack<Boolean> onButtonPressed) {
        LogoutDialog fragment = new LogoutDialog();
        fragment.onButtonPressed = onButtonPressed;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.CustomDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        view = inflater.inflate(R.layout.dialog_confirm_cancel, null);

        alertDialog.setView(view);

        dialog = alertDialog.create();
        // Requested after create() and before the dialog is shown, while features can still
        // change.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        vButton = view.findViewById(R.id.button);
        vCancel = view.findViewById(R.id.cancel);
        vButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exception from dismiss or the true callback is logged, not rethrown.
                try {
                    dialog.dismiss();
                    if (onButtonPressed != null) {
                        onButtonPressed.onCallBack(true);
                    }
                } catch (Exception e) {
                    Log.e("", "", e);
                }
            }
        });

        vCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onButtonPressed != null) {
                    onButtonPressed.onCallBack(false);
                }
            }
        });

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // This is null unless onCreateDialog has already set it.
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped when there is no dialog window.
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
            return;
        }

        getDialog().getWindow().setWindowAnimations(
                -1);
    }

}
