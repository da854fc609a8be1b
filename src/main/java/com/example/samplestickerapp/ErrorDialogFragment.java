/*
 * Builds an alert dialog from a title resource id and a message kept in the fragment arguments, so
 * both survive when the fragment is recreated. Create it through newInstance.
 */
package com.example.samplestickerapp;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** An error title and message with an OK button. */
public class ErrorDialogFragment extends DialogFragment {

    /**
     * These keys are shared by newInstance, which writes the arguments, and onCreateDialog, which
     * reads them.
     */
    private static final String ARG_TITLE_ID = "title_id";
    private static final String ARG_MESSAGE = "message";

    public static ErrorDialogFragment newInstance(int titleResId, String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleResId);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if the fragment was created without newInstance. OK only
        // dismisses the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getInt(ARG_TITLE_ID))
                .setMessage(requireArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismiss())
                .create();
    }
}
