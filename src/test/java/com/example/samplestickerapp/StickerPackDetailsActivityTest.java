/*
 * Robolectric tests of StickerPackDetailsActivity: showing a pack on disk, downloading a store
 * pack, premium gating, saving a sticker into a personal pack, the toolbar menu, the keyboard
 * setup button, back navigation and the button states. Packs come from the server StandIns runs,
 * either unzipped into files/stickerpacks beforehand by onDisk or fetched by the activity through
 * openFromStore's download URL. open, openFromStore and tapSticker idle the main looper, and
 * results that arrive later are polled with StandIns.await.
 */
package com.example.samplestickerapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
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
import com.wastickerapps.stickerstore.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import source.StickerSource;
import standin.*;

@RunWith(RobolectricTestRunner.class)
public class StickerPackDetailsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @BeforeClass
    public static void startStandIns() { StandIns.server(); }

    @Before
    public void setUp() throws Exception {
        // pack_base_url is what menuInfoShareReportAndCopyLink expects in front of the pack id in
        // the copied link.
        server = StandIns.configure("pack_base_url", "https://stickers.example/pack/");
        // Clears StickerPackDownloadManager's static instance so each test gets a manager created
        // afresh, not one from an earlier test.
        field(StickerPackDownloadManager.class, "instance").set(null, null);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void onDisk(String id) throws IOException {
        // Copies the zip served under /packs/<id>.zip into the cache dir, then extracts it into
        // files/stickerpacks/<id>, so the screen opens without downloading.
        File zip = new File(app.getCacheDir(), id + ".zip");
        try (InputStream in = new URL(server.baseUrl() + "/packs/" + id + ".zip").openStream()) {
            Files.copy(in, zip.toPath());
        }
        FileUtils.extractZip(zip, new File(app.getFilesDir(), "stickerpacks/" + id));
    }

    private StickerPackDetailsActivity open(String extra, String id) {
        // The extra key picks how the pack was opened: sticker_pack for a direct open,
        // shared_sticker_pack in backFromSharedPackGoesHome.
        return idle(Robolectric.buildActivity(StickerPackDetailsActivity.class,
                new Intent(app, StickerPackDetailsActivity.class).putExtra(extra, id)).setup().get());
    }

    // As the store list opens a pack.
    private StickerPackDetailsActivity openFromStore(String id, boolean premium) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StickerPackDetail d = new StickerPackDetail();
        d.identifier = id;
        d.name = id + " name";
        d.shareUrl = "https://share.example/" + id;
        // The download URL points at the same server onDisk reads from, so the activity fetches
        // the zip itself.
        d.downloadUrl = server.baseUrl() + "/packs/" + id + ".zip";
        d.previewImages = new ArrayList<>(Arrays.asList("a.gif", "b.gif"));
        d.premium = premium;
        StickerPackDetailsActivity.openStickerPackDetails(d, home);
        return idle(Robolectric.buildActivity(StickerPackDetailsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get());
    }

    private static <T> T idle(T t) { shadowOf(Looper.getMainLooper()).idle(); return t; }

    private static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static void tapSticker(Activity a, int i) {
        // Takes the holder at adapter position i, so the list must already be laid out; the click
        // is followed by an idle.
        idle(((RecyclerView) a.findViewById(R.id.sticker_list)).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.sticker_preview).performClick());
    }

    private static boolean menuShows(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    private static boolean logged(String event) {
        // Only messages under the FirebaseAnalytics tag count, unlike a search of every log.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains(event));
    }

    @Test
    public void opensPackOnDisk() throws IOException {
        onDisk("store_cats");
        StickerPackDetailsActivity a = open("sticker_pack", "store_cats");
        // Name and author are read from the unzipped pack, while the toolbar title stays empty.
        assertEquals("Cats", text(a, R.id.pack_name));
        assertTrue(android.text.TextUtils.isEmpty(((Toolbar) a.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("Stand-in Studio", text(a, R.id.author));
        assertFalse(text(a, R.id.pack_size).isEmpty());
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.tray_image)).getDrawable());
        RecyclerView list = a.findViewById(R.id.sticker_list);
        // store_cats unzips to four stickers, and the grid is expected to use four columns.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertTrue(shown(a, R.id.add_to_whatsapp_button));
    }

    @Test
    public void downloadsStorePackThenLoadsIt() {
        // Requests already recorded are counted first, so the check below sees only what these two
        // screens caused.
        int requests = server.requests("/packs/store_tiny.zip").size();
        StickerPackDetailsActivity a = openFromStore("store_tiny", false);
        StickerPackDetailsActivity second = openFromStore("store_tiny", false);
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.sticker_list)).getAdapter().getItemCount());
        // Both screens, the one downloading and the one opened second, are expected to reach the
        // button layout.
        assertTrue(StandIns.await(() -> shown(a, R.id.button_layout) && shown(second, R.id.button_layout)));
        assertEquals("Tiny", text(a, R.id.pack_name));
        assertEquals("100%", text(a, R.id.download_percentage));
        // Two screens opened but one more request recorded: the second screen does not download
        // the pack again.
        assertEquals(requests + 1, server.requests("/packs/store_tiny.zip").size());

        StickerPackDetailsActivity failed = openFromStore("store_none", false);
        // For store_none the screen is expected to finish.
        assertTrue(StandIns.await(failed::isFinishing));
    }

    @Test
    public void premiumPackSendsFreeUserToPremium() throws IOException {
        onDisk("store_dogs");
        StickerPackDetailsActivity a = openFromStore("store_dogs", true);
        assertFalse(menuShows(a, R.id.action_report));
        a.findViewById(R.id.premium_button).performClick();
        Intent premium = shadowOf(a).getNextStartedActivity();
        assertEquals(PremiumFeaturesActivity.class.getName(), premium.getComponent().getClassName());
        // item_variant carries the detail's name, store_dogs name, while tapping a sticker below
        // passes Dogs, the name in the unzipped pack.
        assertEquals("store_dogs name", premium.getStringExtra("item_variant"));
        assertEquals("purchase_sticker", premium.getStringExtra("purchased_from"));
        tapSticker(a, 0);
        assertEquals("Dogs", shadowOf(a).getNextStartedActivity().getStringExtra("item_variant"));
    }

    private void personalPack(String id, boolean animated) throws IOException {
        File dir = new File(app.getFilesDir(), "stickerpacks/" + id);
        dir.mkdirs();
        // A minimal contents.json in single quotes with no stickers; only the id and the animated
        // flag vary.
        Files.write(dir.toPath().resolve("contents.json"), ("{'identifier':'" + id + "','name':'" + id + "','publisher':'me',"
                + "'tray_image_file':'t.png','animated_sticker_pack':" + animated + ",'stickers':[]}").getBytes());
    }

    @Test
    public void savesStickerIntoPersonalPackOfSameKind() throws IOException {
        onDisk("store_cats");
        personalPack("p_still", false);
        personalPack("p_moving", true);
        StickerPackDetailsActivity a = open("sticker_pack", "store_cats");
        tapSticker(a, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two entries are offered and the second is p_still; the test clicks that second entry.
        assertEquals(2, dialog.getListView().getCount());
        assertEquals("p_still", dialog.getListView().getItemAtPosition(1));
        dialog.getListView().performItemClick(null, 1, 1);
        Intent maker = shadowOf(a).getNextStartedActivity();
        assertEquals(StickerMakerActivity.class.getName(), maker.getComponent().getClassName());
        assertEquals("p_still", maker.getStringExtra("sticker_pack_id"));
        StickerPackRequest request = maker.getParcelableExtra("sticker_request_options");
        // Adapter position 1 is the second sticker, so the request points at 02.png of store_cats.
        assertEquals(new File(app.getFilesDir(), "stickerpacks/store_cats/02.png").getPath(), request.getUri().toString());
        assertTrue(request.isPublished());
        assertEquals(StickerSource.STICKER_FROM_PUBLIC_PACK, request.getSource());
    }

    @Test
    public void menuInfoShareReportAndCopyLink() throws IOException {
        onDisk("store_cats");
        StickerPackDetailsActivity a = openFromStore("store_cats", false);
        assertTrue(menuShows(a, R.id.action_report) && menuShows(a, R.id.action_copy_link));

        shadowOf(a).clickMenuItem(R.id.action_info);
        // The info screen is built from the intent the menu started and shows the pack's website,
        // email and privacy links.
        Activity info = Robolectric.buildActivity(StickerPackInfoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("https://standin.example", text(info, R.id.view_webpage));
        assertEquals("stickers@standin.example", text(info, R.id.send_email));
        assertEquals("https://standin.example/privacy", text(info, R.id.privacy_policy));

        shadowOf(a).clickMenuItem(R.id.action_share);
        assertEquals(a.getString(R.string.downloaded_pack_share_text, "https://share.example/store_cats"),
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(a).clickMenuItem(R.id.action_report);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertTrue(logged("pack_reported"));

        shadowOf(a).clickMenuItem(R.id.action_copy_link);
        ClipData clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The copied link is pack_base_url from setUp followed by the pack id.
        assertEquals("https://stickers.example/pack/store_cats", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void setupKeyboardOpensInputMethodSettings() throws IOException {
        onDisk("store_cats");
        StickerPackDetailsActivity a = open("sticker_pack", "store_cats");
        a.findViewById(R.id.setup_keyboard_button).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(logged("pack_detail_setup_keyboard"));
    }

    @Test
    public void backFromSharedPackGoesHome() throws IOException {
        onDisk("store_cats");
        StickerPackDetailsActivity a = open("shared_sticker_pack", "store_cats");
        // Opened as a shared pack, back is expected to start HomeActivity with
        // FLAG_ACTIVITY_CLEAR_TOP set, checked by masking the flags.
        a.onBackPressed();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void buttonsShowAddedThenPremiumThenAdd() throws Exception {
        onDisk("store_dogs");
        // Reaches into WhatsAppStandIn's private imported map and records store_dogs under the
        // consumer package, so the pack reads as already added.
        WhatsAppStandIn.install((Application) app, PackStatus.CONSUMER_WHATSAPP_PACKAGE);
        ((Map<String, Set<String>>) field(WhatsAppStandIn.class, "imported").get(null))
                .get(PackStatus.CONSUMER_WHATSAPP_PACKAGE).add(StickerContentProvider.AUTHORITY + "/store_dogs");
        StickerPackDetailsActivity a = openFromStore("store_dogs", true);
        assertTrue(shown(a, R.id.already_added_text) && !shown(a, R.id.premium_button));

        // Installing again is expected to drop that record, since the next screen shows the
        // premium button instead.
        WhatsAppStandIn.install((Application) app, PackStatus.CONSUMER_WHATSAPP_PACKAGE);
        a = openFromStore("store_dogs", true);
        assertTrue(shown(a, R.id.premium_button) && !shown(a, R.id.add_to_whatsapp_button));

        // The three opens share state, so their order matters: premium is set only for the last
        // open.
        StickerCountPrefs.getInstance(app).setPremium(true);
        a = openFromStore("store_dogs", true);
        assertTrue(shown(a, R.id.add_to_whatsapp_button) && !shown(a, R.id.premium_button));
    }

    @Test
    public void downloadListenerIgnoresOtherPacks() throws Exception {
        // Another screen's download of store_cats is under way: this screen only listens.
        ((Set<String>) field(StickerPackDownloadManager.class, "downloading").get(StickerPackDownloadManager.getInstance(app))).add("store_cats");
        StickerPackDetailsActivity cats = openFromStore("store_cats", false);
        StickerPackDetailsActivity tiny = openFromStore("store_tiny", false);
        // store_tiny finishing its download is expected to leave the cats screen untouched: no
        // percentage, no buttons and not finishing.
        assertTrue(StandIns.await(() -> shown(tiny, R.id.button_layout)));
        assertEquals("", text(cats, R.id.download_percentage));
        assertFalse(shown(cats, R.id.button_layout) || cats.isFinishing());
    }
}
