package tips;

import android.app.Activity;

/** A screen's tip is shown once; there is no tip content in this build, so it is only recorded. */
public class ScreenTips {

    public static void show(Activity activity, String screen) {
        TipsManager tipsManager = TipsManager.getInstance(activity);
        if (!tipsManager.isCompleted(screen)) {
            tipsManager.setCompleted(screen);
        }
    }
}
