/*
 * Reads and writes two values in the private sticker_preferences file: a flag for the dismissed
 * sticker tab tip and the last-seen sticker date string.
 */
package com.example.samplestickerapp;

import android.content.Context;
import android.content.SharedPreferences;

public class StickerPreferences {

    private final SharedPreferences prefs;

    private StickerPreferences(Context context) {
        // Taking the application context keeps the wrapper from holding an activity.
        prefs = context.getApplicationContext().getSharedPreferences("sticker_preferences", Context.MODE_PRIVATE);
    }

    // A light wrapper: the framework keeps one SharedPreferences per file.
    public static StickerPreferences getInstance(Context context) {
        return new StickerPreferences(context);
    }

    public boolean isStickerTabTipDismissed() {
        return prefs.getBoolean("sticker_tab_tip_dismissed", false);
    }

    public void setStickerTabTipDismissed() {
        // Nothing here sets the flag back to false. apply updates the in-memory value at once and
        // writes it to disk in the background.
        prefs.edit().putBoolean("sticker_tab_tip_dismissed", true).apply();
    }

    /** "yyyy-MM-dd HH:mm:ss", or null before the first visit. */
    public String getLastSeenStickerDate() {
        return prefs.getString("last_seen_sticker_date", null);
    }

    public void setLastSeenStickerDate(String date) {
        prefs.edit().putString("last_seen_sticker_date", date).apply();
    }
}
