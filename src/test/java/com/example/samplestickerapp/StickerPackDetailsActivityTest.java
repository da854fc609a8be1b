package com.example.samplestickerapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.samplestickerapp.models.StickerPackDetail;
import com.example.samplestickerapp.stickermaker.StickerMakerActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wastickerapps.stickerstore.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import source.StickerSource;
import standin.StandInServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StickerPackDetailsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @BeforeClass
    public static void startStandIns() {
        StandIns.server();
    }

    @Before
    public void setUp() throws Exception {
        server = StandIns.configure("pack_base_url", "https://stickers.example/pack/");
        java.lang.reflect.Field f = StickerPackDownloadManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void onDisk(String id) throws IOException {
        File zip = new File(app.getCacheDir(), id + ".zip");
        try (InputStream in = new URL(server.baseUrl() + "/packs/" + id + ".zip").openStream()) {
            Files.copy(in, zip.toPath());
        }
        FileUtils.extractZip(zip, new File(app.getFilesDir(), "stickerpacks/" + id));
    }

    private StickerPackDetailsActivity open(String extra, String id) {
        Intent intent = new Intent(app, StickerPackDetailsActivity.class).putExtra(extra, id);
        return idle(Robolectric.buildActivity(StickerPackDetailsActivity.class, intent).setup().get());
    }

    // As the store list opens it: through openStickerPackDetails.
    private StickerPackDetailsActivity openFromStore(String id, boolean premium) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StickerPackDetail detail = new StickerPackDetail();
        detail.identifier = id;
        detail.name = id + " name";
        detail.shareUrl = "https://share.example/" + id;
        detail.downloadUrl = server.baseUrl() + "/packs/" + id + ".zip";
        detail.previewImages = new ArrayList<>(Arrays.asList(server.baseUrl() + "/media/a.gif", server.baseUrl() + "/media/b.gif"));
        detail.premium = premium;
        StickerPackDetailsActivity.openStickerPackDetails(detail, home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return idle(Robolectric.buildActivity(StickerPackDetailsActivity.class, intent).setup().get());
    }

    private static <T> T idle(T t) {
        shadowOf(Looper.getMainLooper()).idle();
        return t;
    }

    private static boolean shown(StickerPackDetailsActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tapSticker(StickerPackDetailsActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.sticker_list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sticker_preview).performClick();
        idle(a);
    }

    @Test
    public void opensPackOnDisk() throws IOException {
        onDisk("store_cats");
        StickerPackDetailsActivity a = open("sticker_pack", "store_cats");
        assertEquals("Cats", text(a, R.id.pack_name));
        assertEquals("Stand-in Studio", text(a, R.id.author));
        assertFalse(text(a, R.id.pack_size).isEmpty());
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.tray_image)).getDrawable());
        RecyclerView list = a.findViewById(R.id.sticker_list);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertTrue(shown(a, R.id.add_to_whatsapp_button));
        assertFalse(shown(a, R.id.progress_layout));
    }
}
