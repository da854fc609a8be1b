package com.example.samplestickerapp.helpers;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.example.samplestickerapp.StickerPack;
import com.example.samplestickerapp.StickerPackLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Map;

import standin.StandInServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PackUploaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("UploadPref", 0);
    private StandInServer server;

    @BeforeClass
    public static void startStandIns() {
        StandIns.server();
    }

    @Before
    public void reset() throws Exception {
        server = StandIns.configure("sync_existing_packs", true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2"); // set on devices
        java.lang.reflect.Field f = PackUploader.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private StickerPack pack(String id) throws IOException {
        return StickerPackUtilsTest.writePack(app, id);
    }

    private boolean statusIs(String id, String status) {
        return StandIns.await(() -> status.equals(prefs.getString(id, null)));
    }

    private Map<String, String> sent(String path, String id) {
        return server.requests(path).stream().filter(r -> id.equals(r.params.get("pack_id"))).findFirst().get().params;
    }

    private long attempts() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith("upload_pack_and_meta_attempt")).count();
    }

    @Test
    public void invalidPackSendsMetadataThenUploadsZip() throws IOException {
        PackUploader.getInstance(app).syncInvalidPack(pack("p_inv"), "bad tray");
        assertTrue(statusIs("p_inv", "invalid_pack_upload_success"));
        assertEquals("bad tray", sent("/maker/sync_invalid", "p_inv").get("pack_validation_error"));
        assertEquals('P', server.upload("p_inv")[0]);
    }

    @Test
    public void onlyNotTriedAndFailedPacksAreSent() throws IOException {
        prefs.edit().putString("p_ok", "invalid_pack_upload_success").putString("p_fail", "invalid_pack_upload_failed").apply();
        PackUploader uploader = PackUploader.getInstance(app);
        for (String id : new String[]{"p_ok", "p_fail", "p_new"}) {
            uploader.syncInvalidPack(pack(id), "err");
        }
        assertTrue(statusIs("p_fail", "invalid_pack_upload_success") && statusIs("p_new", "invalid_pack_upload_success"));
        assertEquals(2, attempts());
        assertNull(server.upload("p_ok"));
    }

    @Test
    public void nonSuccessAnswerStoresFailure() throws IOException {
        server.syncResult = "error";
        try {
            PackUploader.getInstance(app).syncInvalidPack(pack("p_no"), "err");
            assertTrue(statusIs("p_no", "invalid_pack_upload_failed"));
            assertNull(server.upload("p_no"));
        } finally {
            server.syncResult = "success";
        }
    }

    @Test
    public void syncPackUploadsAndMarksPack() throws IOException {
        PackUploader.getInstance(app).syncPack("My pack", pack("p_sync").identifier, 1);
        assertTrue(StandIns.await(() -> prefs.getBoolean("p_sync_uploaded", false)));
        assertEquals("My pack", sent("/maker/sync", "p_sync").get("pack_name"));
        assertNotNull(server.upload("p_sync"));
    }

    @Test
    public void existingPacksSyncOncePerInstall() throws IOException {
        pack("p_done");
        pack("p_left");
        prefs.edit().putBoolean("p_done_uploaded", true).apply();
        PackUploader uploader = PackUploader.getInstance(app);
        uploader.syncExistingPacks(StickerPackLoader.getStickers(app, StickerPackLoader.PackType.PERSONAL));
        uploader.syncExistingPacks(StickerPackLoader.getStickers(app, StickerPackLoader.PackType.PERSONAL));
        assertTrue(StandIns.await(() -> prefs.getBoolean("p_left_uploaded", false)));
        assertEquals(1, attempts());
    }
}
