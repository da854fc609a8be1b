package com.example.samplestickerapp;

import android.net.Uri;

public class StickerPackFiles {

    /** The tray image as the sticker content provider serves it. */
    public static Uri getTrayIconUri(String identifier, String trayImageFile) {
        return new Uri.Builder().scheme("content").authority(StickerContentProvider.AUTHORITY)
                .appendPath(StickerContentProvider.STICKERS_ASSET).appendPath(identifier)
                .appendPath(trayImageFile).build();
    }
}
