/*
 * Exercises the pack helpers on a HomeActivity: backup, share and limit-dialog flows in
 * StickerPackUtils, and syncing packs to the StandIns server through PackUploader. Each test
 * writes its packs as contents.json under filesDir/stickerpacks and loads them with
 * StickerPackLoader. As the backup and share tests show, ids starting "p_" are handled as personal
 * packs and ids starting "store_" as downloaded ones. Before each test, remote config enables
 * sync_existing_packs with a free limit of 3, ANDROID_ID is set, and the PackUploader singleton is
 * cleared. Upload state lives in the "UploadPref" preferences, keyed by the pack id or by id +
 * "_uploaded", and tests poll it until the asynchronous upload writes it.
 */
package com.example.samplestickerapp.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.example.samplestickerapp.*;
import com.wastickerapps.stickerstore.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import standin.*;

@RunWith(RobolectricTestRunner.class)
public class PackHelpersTest {

    private final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    /**
     * The preferences PackUploader writes its status to; tests seed and read them directly.
     */
    private final SharedPreferences prefs = activity.getSharedPreferences("UploadPref", 0);
    /**
     * Kept from configure so tests can read recorded requests, uploads and change syncResult.
     */
    private StandInServer server;

    @BeforeClass
    public static void startStandIns() {
        StandIns.server();
    }

    @Before
    public void reset() throws Exception {
        server = StandIns.configure("sync_existing_packs", true, "free_pack_add_limit_count", 3);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2"); // set on devices
        // A fresh PackUploader per test, so it picks up this test's config and preferences.
        LoggingAndFilterTest.resetSingleton(PackUploader.class);
    }

    private StickerPack pack(String id) throws IOException {
        File dir = new File(activity.getFilesDir(), "stickerpacks/" + id);
        dir.mkdirs();
        // A minimal valid pack with one sticker; its name is id + "_name", which the share test
        // expects in the .stickify file name.
        Files.writeString(new File(dir, "contents.json").toPath(), "{\"identifier\":\"" + id + "\",\"name\":\"" + id
                + "_name\",\"publisher\":\"Ann\",\"tray_image_file\":\"t.png\",\"stickers\":[{\"image_file\":\"01.png\"}]}");
        return StickerPackLoader.fetchStickerPack(activity, id);
    }

    @Test
    public void backupHoldsPersonalPacksAndListsThem() throws IOException {
        pack("p_one");
        pack("store_cats");
        // A pack folder without contents.json.
        new File(activity.getFilesDir(), "stickerpacks/p_empty").mkdirs();
        File staged = StickerPackUtils.stageBackupPacks(activity);
        // Only p_one is staged: both the store pack and the empty folder are left out.
        assertArrayEquals(new String[]{"p_one"}, staged.list());
        File zip = StickerPackUtils.createBackupFile(activity, staged);
        assertTrue(zip.exists() && zip.getParent().endsWith("/backup_restore_files") && zip.getName().startsWith("stickify-store-backup-"));
        assertEquals(List.of("p_one"), StickerPackUtils.listPacksInBackup(activity, zip));
        // Once the zip exists, no backup_restore_files/temp_files folder is left behind.
        assertFalse(new File(activity.getFilesDir(), "backup_restore_files/temp_files").exists());
    }

    @Test
    public void sharesPersonalPackAsFilesAndStorePackAsText() throws IOException {
        StickerPackUtils.sharePack(activity, pack("p_two"));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        String base = "content://" + activity.getString(R.string.file_provider_authority) + "/stickerpacks/";
        // A personal pack is shared through the FileProvider authority as its .stickify file plus
        // an instruction image, with read permission granted on the URIs.
        assertEquals(List.of(Uri.parse(base + "p_two/p_two_name.stickify"), Uri.parse(base + "share_pack_instruction.jpg")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        StickerPackUtils.sharePack(activity, pack("store_dogs"));
        // A store pack is shared as plain text that names its publisher, "Ann".
        assertEquals(activity.getString(R.string.downloaded_pack_share_text, "Ann"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void limitDialogCountsDownThenTellsLimitReached() {
        StickerCountPrefs count = StickerCountPrefs.getInstance(activity);
        count.increment();
        StickerPackUtils.showStickerLimitDialog(activity);
        // With a limit of 3 and one pack counted, 3 - 1 = 2 remain; after two more increments the
        // count reaches 3 and the limit-reached title shows.
        assertEquals("2 free packs left", dialogTitle());
        count.increment();
        count.increment();
        StickerPackUtils.showStickerLimitDialog(activity);
        assertEquals(activity.getString(R.string.limit_reached_dialog_title), dialogTitle());
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
    }

    private boolean statusIs(String id, String status) {
        return StandIns.await(() -> status.equals(prefs.getString(id, null)));
    }

    private String sent(String path, String id, String key) {
        // Value of key in the first request for that pack id; get() throws if none was recorded,
        // which fails the test.
        return server.requests(path).stream().filter(r -> id.equals(r.params.get("pack_id"))).findFirst().get().params.get(key);
    }

    private long attempts() {
        // Counts upload-attempt analytics events in the Robolectric log under the
        // FirebaseAnalytics tag.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith("upload_pack_and_meta_attempt")).count();
    }

    @Test
    public void invalidPackSendsMetadataThenUploadsZip() throws IOException {
        PackUploader.getInstance(activity).syncInvalidPack(pack("p_inv"), "bad tray");
        // The status of an invalid-pack sync is stored under the pack id itself.
        assertTrue(statusIs("p_inv", "invalid_pack_upload_success"));
        assertEquals("bad tray", sent("/maker/sync_invalid", "p_inv", "pack_validation_error"));
        assertNotNull(server.upload("p_inv"));
    }

    @Test
    public void onlyNotTriedAndFailedPacksAreSent() throws IOException {
        // p_ok already succeeded and p_fail failed; p_new has no status yet.
        prefs.edit().putString("p_ok", "invalid_pack_upload_success").putString("p_fail", "invalid_pack_upload_failed").apply();
        for (String id : new String[]{"p_ok", "p_fail", "p_new"}) {
            PackUploader.getInstance(activity).syncInvalidPack(pack(id), "err");
        }
        assertTrue(statusIs("p_fail", "invalid_pack_upload_success") && statusIs("p_new", "invalid_pack_upload_success"));
        // Two attempts, for p_fail and p_new: a stored success is skipped and a stored failure is
        // retried.
        assertEquals(2, attempts());
        assertNull(server.upload("p_ok"));
    }

    @Test
    public void nonSuccessAnswerStoresFailure() throws IOException {
        // The server is shared across tests, so the answer is restored in finally even when the
        // assertion fails.
        server.syncResult = "error";
        try {
            PackUploader.getInstance(activity).syncInvalidPack(pack("p_no"), "err");
            assertTrue(statusIs("p_no", "invalid_pack_upload_failed"));
        } finally {
            server.syncResult = "success";
        }
    }

    @Test
    public void syncPackUploadsAndMarksPack() throws IOException {
        PackUploader.getInstance(activity).syncPack("My pack", pack("p_sync").identifier, 1);
        // syncPack records completion as the boolean id + "_uploaded", not as a status string.
        assertTrue(StandIns.await(() -> prefs.getBoolean("p_sync_uploaded", false)));
        assertEquals("My pack", sent("/maker/sync", "p_sync", "pack_name"));
        assertNotNull(server.upload("p_sync"));
    }

    @Test
    public void existingPacksSyncOncePerInstall() throws IOException {
        pack("p_done");
        pack("p_left");
        prefs.edit().putBoolean("p_done_uploaded", true).apply();
        for (int i = 0; i < 2; i++) {
            // Run twice: the existing-pack sync happens once per install, and p_done is already
            // marked uploaded, so only p_left produces one attempt.
            PackUploader.getInstance(activity).syncExistingPacks(StickerPackLoader.getStickers(activity, StickerPackLoader.PackType.PERSONAL));
        }
        assertTrue(StandIns.await(() -> prefs.getBoolean("p_left_uploaded", false)));
        assertEquals(1, attempts());
    }
}
