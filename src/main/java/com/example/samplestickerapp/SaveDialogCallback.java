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
     * The chosen identifier is not passed on; the launch matches newPackSelected.
     */
    @Override
    public void existingPackSelected(String identifier) {
        StickerMakerActivity.launch(activity, request);
    }

}
