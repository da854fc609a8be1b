package com.example.samplestickerapp.helpers;

import androidx.fragment.app.FragmentActivity;

import com.example.samplestickerapp.AnalyticsLogger;

/** What follows a pack's successful add to WhatsApp. */
public class PackAddedActions {

    public static void onPackAdded(FragmentActivity activity) {
        AnalyticsLogger.logEvent(activity, "pack_added");
    }
}
