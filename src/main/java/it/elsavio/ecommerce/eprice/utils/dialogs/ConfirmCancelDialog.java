/*
 * Shows a two-button confirm/cancel dialog. newInstance stores the title, message and button
 * labels in the arguments bundle and keeps the callback in a field. onCreate reads the texts back,
 * falling back to the saved-state bundle for any text still empty. onCreateDialog inflates the
 * layout, fills it and wires confirm to callback(true) and cancel to callback(false), each after
 * dismissing. onStart and onStop apply the same window-animation value.
 */
package it.elsavio.ecommerce.eprice.utils.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.utils.CallBack;
import it.elsavio.ecommerce.eprice.utils.Log;

public class ConfirmCancelDialog extends DialogFragment {
    /**
     * These keys are used both for the arguments bundle and for the saved-state lookup in
     * onCreate.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_CONFIRM_BUTTTON = "confirm_button";
    public static final String ARG_CANCEL_BUTTON = "cancel_button";

    /**
     * Each instance keeps the callback that its newInstance call was given.
     */
    CallBack<Boolean> onButtonPressed;

    /**
     * The AlertDialog built in onCreateDialog; both click listeners dismiss through it.
     */
    Dialog dialog;

    /**
     * Inflated in onCreateDialog and returned again by onCreateView; it is null before
     * onCreateDialog runs.
     */
    View view;
    Button vButton;
    Button vCancel;
    TextView title;
    TextView message;
    String mTitle;
    String mConfirm;
    String mCancel;
    String mMessage;


    /**
     * Null strings are stored as given; setText(null) later shows an empty text.
     */
    public static ConfirmCancelDialog newInstance(String title, String message, String confbutton, String cancelbutton, CallBack<Boolean> onButtonPressed) {
        ConfirmCancelDialog fragment = new ConfirmCancelDialog();
        fragment.onButtonPressed = onButtonPressed;
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_CONFIRM_BUTTTON, confbutton);
        args.putString(ARG_CANCEL_BUTTON, cancelbutton);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Resolves the resource ids through App.getContext() before delegating, so the bundle holds
     * plain strings. An unknown id throws Resources.NotFoundException.
     */
    public static ConfirmCancelDialog newInstance(int title, int message, int confbutton, int cancelbutton, CallBack<Boolean> onButtonPressed) {
        Resources res = App.getContext().getResources();

        return newInstance(res.getString(title), res.getString(message), res.getString(confbutton),
                res.getString(cancelbutton), onButtonPressed);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first, and each key is copied only if present.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_TITLE))
                mTitle = getArguments().getString(ARG_TITLE);

            if (getArguments().containsKey(ARG_MESSAGE))
                mMessage = getArguments().getString(ARG_MESSAGE);

            if (getArguments().containsKey(ARG_CONFIRM_BUTTTON))
                mConfirm = getArguments().getString(ARG_CONFIRM_BUTTTON);

            if (getArguments().containsKey(ARG_CANCEL_BUTTON))
                mCancel = getArguments().getString(ARG_CANCEL_BUTTON);

        }

        // Saved state fills a text only if it is still null or empty. For example, a title
        // argument of "" with a saved title of "Delete?" yields "Delete?".
        if (TextUtils.isEmpty(mTitle) && savedInstanceState != null && savedInstanceState.containsKey(ARG_TITLE)) {
            mTitle = savedInstanceState.getString(ARG_TITLE);
        }

        if (TextUtils.isEmpty(mMessage) && savedInstanceState != null && savedInstanceState.containsKey(ARG_MESSAGE)) {
            mMessage = savedInstanceState.getString(ARG_MESSAGE);
        }

        if (TextUtils.isEmpty(mConfirm) && savedInstanceState != null && savedInstanceState.containsKey(ARG_CONFIRM_BUTTTON)) {
            mConfirm = savedInstanceState.getString(ARG_CONFIRM_BUTTTON);
        }

        if (TextUtils.isEmpty(mCancel) && savedInstanceState != null && savedInstanceState.containsKey(ARG_CANCEL_BUTTON)) {
            mCancel = savedInstanceState.getString(ARG_CANCEL_BUTTON);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.CustomDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A null root means no parent layout params apply to the inflated root.
        view = inflater.inflate(R.layout.dialog_confirm_cancel, null);

        alertDialog.setView(view);

        dialog = alertDialog.create();
        // Requested right after create() and before the dialog is shown, since window features
        // cannot be requested once content is installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        vButton = view.findViewById(R.id.button);
        vCancel = view.findViewById(R.id.cancel);
        title = view.findViewById(R.id.title);
        message = view.findViewById(R.id.message);
        vButton.setText(mConfirm);
        vCancel.setText(mCancel);

        title.setText(mTitle);
        message.setText(mMessage);
        // The dialog is dismissed before callback(true). An exception from either step is logged
        // and swallowed.
        vButton.setOnClickListener(v -> {
            try {
                dialog.dismiss();
                if (onButtonPressed != null) {
                    onButtonPressed.onCallBack(true);
                }

            } catch (Exception e) {
                Log.e("", "", e);
            }
        });

        // Unlike confirm, this has no try/catch, so an exception thrown by the callback
        // propagates.
        vCancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (onButtonPressed != null) {
                onButtonPressed.onCallBack(false);
            }
        });


        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog there is no window to configure.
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
