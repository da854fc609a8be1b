// Test and start-command harness (not app code): starts the stand-in server once per JVM and
// points the app's settings at it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class StandIns {

    private static StandInServer server;

    private StandIns() {
    }

    /**
     * The one server of this JVM. Call it before the app starts (from @BeforeClass): the app reads
     * klipy.base_url once, when KlipyClient is built.
     */
    public static synchronized StandInServer server() {
        if (server == null) {
            server = StandInServer.start();
            System.setProperty("klipy.base_url", server.baseUrl() + "/");
        }
        return server;
    }

    /** Sets Remote Config as the console would: api_base_url, then the given key/value pairs. */
    public static StandInServer configure(Object... keyValues) {
        Map<String, Object> values = new HashMap<>();
        values.put("api_base_url", server().baseUrl());
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 10 s; answers the condition. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
