/*
 * Checks under Robolectric that GifSearchLogger and VideoConversionLogger post their events to the
 * StandIns server, and that OffensiveWordFilter flags words it has loaded. Before each test,
 * remote config turns the video analytics flag on, and the static "instance" field of each of the
 * three singletons is cleared by reflection. Every test therefore builds fresh objects that read
 * the current config and phone state. Assertions poll the server's recorded requests and pick the
 * first one whose parameter holds a value unique to that test, such as a query or a file size, so
 * requests left over from other tests are not matched.
 */
package com.example.samplestickerapp.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.*;
import java.util.Map;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoggingAndFilterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    /**
     * Nulls the static field named "instance" so the next getInstance call builds a new object;
     * PackHelpersTest reuses it, and it throws NoSuchFieldException for a class without that
     * field.
     */
    static void resetSingleton(Class<?> c) throws Exception {
        Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @BeforeClass
    public static void startStandIns() {
        // Obtains the shared StandIns server before any test, so configure and the request lookups
        // all use the same one.
        StandIns.server();
    }

    @Before
    public void reset() throws Exception {
        // The flag has to be on before VideoConversionLogger is rebuilt;
        // videoEventsWaitForRemoteConfigFlag shows that an event logged while it is off is not
        // sent.
        StandIns.configure("log_video_to_anim_webp_analytics", true);
        resetSingleton(GifSearchLogger.class);
        resetSingleton(VideoConversionLogger.class);
        resetSingleton(OffensiveWordFilter.class);
    }

    private static Map<String, String> sent(String path, String key, Object value) {
        // Returns the params of the first recorded request on path whose key equals
        // value.toString(), or null while none has arrived; for example, size 1001 matches
        // "video_file_size" = "1001".
        return StandIns.server().requests(path).stream().map(r -> r.params).filter(p -> value.toString().equals(p.get(key))).findFirst().orElse(null);
    }

    private static Map<String, String> gif(String query) {
        return sent("/log_gif_search", "query", query);
    }

    @Test
    public void logsGifAndStickerSearches() {
        phone.setSimCountryIso("in");
        GifSearchLogger.Companion.getInstance(app).logSearch("owl", "suggestion");
        GifSearchLogger.Companion.getInstance(app).logStickerSearch("fox", "typed");
        // Logging is asynchronous, so both requests are awaited before their fields are read.
        assertTrue(StandIns.await(() -> gif("owl") != null && gif("fox") != null));
        // The SIM ISO "in" is sent upper-cased as "IN"; logStickerSearch is told apart by
        // event_type "sticker" instead of "search".
        assertEquals(Map.of("query", "owl", "country", "IN", "event_type", "search", "keyword_type", "suggestion",
                "app_version_code", "268"), gif("owl"));
        assertEquals("sticker", gif("fox").get("event_type"));
    }

    @Test
    public void countryIsSimThenNonCdmaNetworkTwoLettersUpperCased() throws Exception {
        Method country = GifSearchLogger.class.getDeclaredMethod("getCountryCode");
        country.setAccessible(true);
        GifSearchLogger logger = GifSearchLogger.Companion.getInstance(app);
        phone.setSimCountryIso("us");
        phone.setNetworkCountryIso("gb");
        // The SIM code wins when it has two letters; the three-letter "usa" falls back to the
        // network code "gb"; a CDMA phone ignores the network code and yields null.
        assertEquals("US", country.invoke(logger));
        phone.setSimCountryIso("usa");
        assertEquals("GB", country.invoke(logger));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertNull(country.invoke(logger));
        logger.logSearch("yak", "query"); // no country: the search is still logged
        assertTrue(StandIns.await(() -> gif("yak") != null));
        // A null country is still logged, as an empty string.
        assertEquals("", gif("yak").get("country"));
    }

    private static Map<String, String> video(long size) {
        return sent("/log_video_conversion", "video_file_size", size);
    }

    private void start(long size) {
        VideoConversionLogger.Companion.getInstance(app).logVideoStart(size, 5000, 3000, 30, true, 512, 512);
    }

    private void end(long size) {
        // The timings map's time_end of 1200 comes back as total_time_taken "1200" in the end
        // event.
        VideoConversionLogger.Companion.getInstance(app).logVideoEnd(size, 5000, 3000, 30, true, 512, 512, 0.5f, false, 9000, Map.of("time_end", 1200L), 2);
    }

    @Test
    public void logsVideoStartAndEnd() {
        start(1001);
        end(1002);
        assertTrue(StandIns.await(() -> video(1001) != null && video(1002) != null));
        assertEquals("start", video(1001).get("event_type"));
        assertEquals("end", video(1002).get("event_type"));
        assertEquals("1200", video(1002).get("total_time_taken"));
    }

    @Test
    public void videoEventsWaitForRemoteConfigFlag() {
        // With no flag set, start(1003) is dropped and is not sent later when the flag turns on;
        // waiting for 1004 first gives any queued 1003 request time to show up.
        StandIns.configure();
        start(1003);
        StandIns.configure("log_video_to_anim_webp_analytics", true);
        end(1004);
        assertTrue(StandIns.await(() -> video(1004) != null));
        assertNull(video(1003));
    }

    @Test
    public void wordFilterFlagsListedWordsFromAssets() {
        OffensiveWordFilter filter = OffensiveWordFilter.getInstance(app);
        // Leading and trailing spaces do not stop a match.
        assertTrue(filter.isOffensive(" Idiot "));
        assertFalse(filter.isOffensive("happy cat"));
    }
}
