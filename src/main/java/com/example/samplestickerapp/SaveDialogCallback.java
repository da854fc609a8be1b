package com.example.samplestickerapp;

import com.example.samplestickerapp.stickermaker.StickerMakerActivity;
import com.example.samplestickerapp.stickermaker.photoeditor.SaveStickerPackDialog;

/**
 * This class handles different actions from {@link SaveStickerPackDialog}.
 **/
class SaveDialogCallback implements SaveStickerPackDialog.SaveStickerPackListener {

    final StickerPackDetailsActivity activity;

    final StickerPackRequest request;

    SaveDialogCallback(StickerPackDetailsActivity activity, StickerPackRequest request) {
        this.activity = activity;
        this.request = request;
    }

    /**
     * Both choices launch the sticker maker with the same request.
     */
    @Override
    public void newPackSelected() {
        StickerMakerActivity.launch(activity, request);
    }

    /**
     * The chosen pack's identifier goes to the sticker maker, so the sticker is saved into it.
     */
    @Override
    public void existingPackSelected(String identifier) {
        StickerMakerActivity.launch(activity, request, identifier);
    }

}
