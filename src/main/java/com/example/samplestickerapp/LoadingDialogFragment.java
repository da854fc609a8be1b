/*
 * Shows a dialog whose only content is a ProgressBar built in code, so no layout resource is
 * needed.
 */
package com.example.samplestickerapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/** A plain progress spinner shown as a dialog. */
public class LoadingDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ProgressBar(requireContext());
    }
}
