package com.example.samplestickerapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the store packs added to WhatsApp, for the free add limit. Premium comes from billing,
 * which is not part of this build: isPremium answers false unless setPremium was called.
 */
public class StickerCountPrefs {

    private final SharedPreferences prefs;

    private StickerCountPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("sticker_count_prefs", Context.MODE_PRIVATE);
    }

    // A light wrapper: the framework keeps one SharedPreferences per file.
    public static StickerCountPrefs getInstance(Context context) {
        return new StickerCountPrefs(context);
    }

    public int getAddedCount() {
        return prefs.getInt("added_count", 0);
    }

    public void increment() {
        prefs.edit().putInt("added_count", getAddedCount() + 1).apply();
    }

    public boolean isPremium() {
        return prefs.getBoolean("is_premium", false);
    }

    public void setPremium(boolean premium) {
        prefs.edit().putBoolean("is_premium", premium).apply();
    }

    public boolean isAutoAddEnabled() {
        return prefs.getBoolean("auto_add_enabled", false);
    }

    public boolean isCountDialogShown() {
        return prefs.getBoolean("count_dialog_shown", false);
    }

    public void setCountDialogShown() {
        prefs.edit().putBoolean("count_dialog_shown", true).apply();
    }
}
