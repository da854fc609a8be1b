/*
 * Loads a pack from its folder and hands it to StickerPackUtils to add to WhatsApp, either at once
 * through addDirectly or through this bottom sheet's button. Both paths go through loadPack, which
 * records read or parse failures to Crashlytics and yields null, so a pack that can't be read
 * makes the add do nothing. The sheet keeps its loaded pack, so the result that arrives in
 * onActivityResult is handled with the same pack before the sheet closes.
 */
package com.example.samplestickerapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.samplestickerapp.helpers.StickerPackUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wastickerapps.stickerstore.R;

import java.io.IOException;

/** The sheet that adds a pack to WhatsApp. */
public class AddToWhatsAppSheet extends BottomSheetDialogFragment {

    /**
     * The pack is looked up by this status's identifier; it is set only in the constructor.
     */
    private final PackStatus packStatus;
    private StickerPack stickerPack;

    public AddToWhatsAppSheet(PackStatus packStatus, boolean isAnimated, boolean fromMaker) {
        this.packStatus = packStatus;
    }

    /** Adds without the sheet. */
    public static void addDirectly(PackageManager packageManager, Activity activity, PackStatus packStatus, boolean isAnimated) {
        StickerPack pack = loadPack(activity, packStatus);
        if (pack != null) {
            StickerPackUtils.addPackToWhatsApp(activity, pack);
        }
    }

    /**
     * Catches both failures fetchStickerPack raises, an unreadable contents.json and an invalid
     * one, so callers only test for null.
     */
    private static StickerPack loadPack(Activity activity, PackStatus packStatus) {
        try {
            return StickerPackLoader.fetchStickerPack(activity, packStatus.getIdentifier());
        } catch (IOException | IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_to_whatsapp_sheet, container, false);
        // The pack is read once, when the view is built, and later clicks use that copy; if it is
        // null the button does nothing.
        stickerPack = loadPack(requireActivity(), packStatus);
        view.findViewById(R.id.sheet_add_button).setOnClickListener(v -> {
            if (stickerPack != null) {
                StickerPackUtils.addPackToWhatsAppFromFragment(this, stickerPack);
            }
        });
        return view;
    }

    /** The add was started from this sheet, so its result arrives here. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dismissing with state loss allowed avoids an exception when the result arrives after the
        // activity has saved its state.
        StickerPackUtils.handleAddPackResult(requireActivity(), requestCode, resultCode, data, stickerPack);
        dismissAllowingStateLoss();
    }
}
