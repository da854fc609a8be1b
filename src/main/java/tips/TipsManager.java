/*
 * Records in the private "tips" SharedPreferences file which tip names are completed, and tells
 * one optional listener when a name is marked. getInstance builds the single instance on its first
 * call from the application context; later calls return it and ignore their context.
 */
package tips;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps which screen tips were completed, in SharedPreferences. */
public class TipsManager {

    private static TipsManager instance;

    private final SharedPreferences prefs;
    private TipsListener listener;

    private TipsManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("tips", Context.MODE_PRIVATE);
    }

    public static synchronized TipsManager getInstance(Context context) {
        if (instance == null) {
            instance = new TipsManager(context);
        }
        return instance;
    }

    public void setListener(TipsListener listener) {
        this.listener = listener;
    }

    public boolean isCompleted(String name) {
        return prefs.getBoolean(name, false);
    }

    /**
     * Package-private, so marking is done from within tips, as ScreenTips does.
     */
    void setCompleted(String name) {
        prefs.edit().putBoolean(name, true).apply();
        if (listener != null) {
            listener.onTipCompleted(name);
        }
    }
}
