/*
 * Builds a list dialog whose first row is the new-pack choice and whose other rows are the
 * personal packs with the same animated flag as the dialog. The tapped row goes back through
 * SaveStickerPackListener, either as a new pack or as the chosen pack's identifier.
 */
package com.example.samplestickerapp.stickermaker.photoeditor;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.example.samplestickerapp.StickerPack;
import com.example.samplestickerapp.StickerPackLoader;
import com.example.samplestickerapp.StickerPackRequest;
import com.wastickerapps.stickerstore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks where a sticker goes: a new pack, or one of the user's personal packs of the same kind
 * (animated or not).
 */
public class SaveStickerPackDialog extends DialogFragment {

    public interface SaveStickerPackListener {
        void newPackSelected();

        void existingPackSelected(String identifier);
    }

    private final SaveStickerPackListener listener;
    private final boolean animated;

    public SaveStickerPackDialog(SaveStickerPackListener listener, boolean animated, String publisher,
                                 StickerPackRequest request) {
        this.listener = listener;
        this.animated = animated;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // packs and names stay parallel, and names is one longer because of the new-pack row at
        // index 0.
        List<StickerPack> packs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.save_sticker_new_pack));
        for (StickerPack pack : StickerPackLoader.getStickers(requireContext(), StickerPackLoader.PackType.PERSONAL)) {
            // Packs whose animated flag differs from the dialog's go into neither list.
            if (pack.isAnimated() == animated) {
                packs.add(pack);
                names.add(pack.name);
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.save_sticker_title)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) {
                        listener.newPackSelected();
                    } else {
                        // Row which maps to packs[which - 1]. For example, tapping the third row
                        // gives which = 2 and picks packs.get(1), the second matching pack.
                        listener.existingPackSelected(packs.get(which - 1).identifier);
                    }
                })
                .create();
    }
}
