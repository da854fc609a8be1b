/*
 * Sends named events to Firebase Analytics, either with an empty bundle or with string parameters
 * under the keys value, pack_id and error. Each call fetches the analytics instance for the given
 * context.
 */
package com.example.samplestickerapp;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    public static void logEvent(Context context, String event) {
        FirebaseAnalytics.getInstance(context).logEvent(event, new Bundle());
    }

    public static void logEventWithValue(Context context, String event, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    public static void logPackEvent(Context context, String event, String packId) {
        Bundle bundle = new Bundle();
        bundle.putString("pack_id", packId);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    /**
     * The pack id and the error text go in one event, so the two can be read together.
     */
    public static void logPackError(Context context, String event, String packId, String error) {
        Bundle bundle = new Bundle();
        bundle.putString("pack_id", packId);
        bundle.putString("error", error);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }
}
