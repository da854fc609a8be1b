package reporting;

import android.app.Activity;

import com.example.samplestickerapp.AnalyticsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/** Reports a problem the user ran into, such as WhatsApp denied access to the sticker provider. */
public class IssueReporter {

    public static void report(Activity activity, String issue) {
        AnalyticsLogger.logEventWithValue(activity, "issue_reported", issue);
        FirebaseCrashlytics.getInstance().recordException(new Throwable("Issue: " + issue));
    }
}
