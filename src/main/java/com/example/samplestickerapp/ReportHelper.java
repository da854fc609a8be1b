/*
 * Shows the report reasons from resources as a list; picking one logs it to analytics.
 */
package com.example.samplestickerapp;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.wastickerapps.stickerstore.R;

/** The report dialog of a store pack: the chosen reason is logged. */
public class ReportHelper {

    public static void openReportDialog(Activity activity) {
        String[] reasons = activity.getResources().getStringArray(R.array.report_reasons);
        // which is the index of the tapped item, so reasons[which] is the text that was chosen.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.report_pack_title)
                .setItems(reasons, (dialog, which) -> AnalyticsLogger.logEventWithValue(activity, "pack_reported", reasons[which]))
                .show();
    }
}
