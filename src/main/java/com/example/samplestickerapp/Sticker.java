package com.example.samplestickerapp;

import android.net.Uri;

import java.util.Date;
import java.util.List;

/**
 * A sticker of a pack (its image file in the pack folder), or a sticker file found on the device
 * (its uri and modified date).
 */
public class Sticker {

    public final String imageFileName;
    public final List<String> emojis;
    public long size;

    private final Uri uri;
    private final Date modifiedDate;

    public Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
        this.uri = null;
        this.modifiedDate = null;
    }

    public Sticker(Uri uri, Date modifiedDate) {
        this.imageFileName = uri.getLastPathSegment();
        this.emojis = null;
        this.uri = uri;
        this.modifiedDate = modifiedDate;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public Uri getUri() {
        return uri;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
