package it.elsavio.ecommerce.eprice.utils.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.elsavio.ecommerce.eprice.R;

/**
 * Prompt asking for the fingerprint while the caller listens to the sensor; the caller dismisses
 * it on success. Cancel only closes the prompt.
 */
public class FingerPrintDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_fingerprint, null);
        Dialog dialog = new AlertDialog.Builder(requireContext(), R.style.CustomDialog).setView(view).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
        return dialog;
    }
}
