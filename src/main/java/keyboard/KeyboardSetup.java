package keyboard;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/** Sends the user to the system's input method settings to enable the keyboard. */
public class KeyboardSetup {

    public static void start(Activity activity, boolean fromPackDetails) {
        activity.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
    }
}
