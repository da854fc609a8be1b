package fcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Stand-in for the push service's token (no push service here): a per-install id. */
public class FcmTokenProvider {

    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("fcm_token", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
