package com.example.samplestickerapp.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.example.samplestickerapp.HomeActivity;
import com.example.samplestickerapp.StickerCountPrefs;
import com.example.samplestickerapp.StickerPack;
import com.example.samplestickerapp.StickerPackLoader;
import com.wastickerapps.stickerstore.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StickerPackUtilsTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.server();
    }

    static StickerPack writePack(Context c, String id) throws IOException {
        File dir = new File(c.getFilesDir(), "stickerpacks/" + id);
        dir.mkdirs();
        Files.writeString(new File(dir, "contents.json").toPath(), "{\"identifier\":\"" + id + "\",\"name\":\"" + id
                + "_name\",\"publisher\":\"Ann\",\"tray_image_file\":\"t.png\",\"stickers\":[{\"image_file\":\"01.png\"}]}");
        Files.write(new File(dir, "01.png").toPath(), new byte[]{1, 2});
        return StickerPackLoader.fetchStickerPack(c, id);
    }

    private final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

    @Test
    public void backupHoldsPersonalPacksAndListsThem() throws IOException {
        writePack(activity, "p_one");
        writePack(activity, "store_cats");
        new File(activity.getFilesDir(), "stickerpacks/p_empty").mkdirs();
        File staged = StickerPackUtils.stageBackupPacks(activity);
        assertArrayEquals(new String[]{"p_one"}, staged.list());

        File zip = StickerPackUtils.createBackupFile(activity, staged);
        assertEquals(new File(activity.getFilesDir(), "backup_restore_files"), zip.getParentFile());
        assertTrue(zip.getName().startsWith("stickify-store-backup-") && zip.exists());
        assertEquals(Arrays.asList("p_one"), StickerPackUtils.listPacksInBackup(activity, zip));
        assertFalse(new File(activity.getFilesDir(), "backup_restore_files/temp_files").exists());
    }

    @Test
    public void sharesPersonalPackAsFilesAndStorePackAsText() throws IOException {
        StickerPackUtils.sharePack(activity, writePack(activity, "p_two"));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String base = "content://" + activity.getString(R.string.file_provider_authority) + "/stickerpacks/";
        assertEquals(Arrays.asList(Uri.parse(base + "p_two/p_two_name.stickify"), Uri.parse(base + "share_pack_instruction.jpg")), uris);
        assertTrue(new File(activity.getFilesDir(), "stickerpacks/p_two/p_two_name.stickify").length() > 0);
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        StickerPackUtils.sharePack(activity, writePack(activity, "store_dogs"));
        assertEquals(activity.getString(R.string.downloaded_pack_share_text, "Ann"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void limitDialogCountsDownThenTellsLimitReached() {
        StandIns.configure("free_pack_add_limit_count", 3);
        StickerCountPrefs prefs = StickerCountPrefs.getInstance(activity);
        prefs.increment();
        StickerPackUtils.showStickerLimitDialog(activity);
        assertEquals("2 free packs left", title());
        prefs.increment();
        prefs.increment();
        StickerPackUtils.showStickerLimitDialog(activity);
        assertEquals(activity.getString(R.string.limit_reached_dialog_title), title());
    }

    private static String title() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
    }
}
