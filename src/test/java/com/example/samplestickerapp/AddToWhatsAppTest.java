/*
 * Robolectric tests of adding a sticker pack to WhatsApp from StickerPackDetailsActivity: setUp
 * writes packs into files/stickerpacks, and most tests open the details screen as the store list
 * would, tap a button and let WhatsAppStandIn answer the request the activity sent. The settings
 * passed to StandIns.configure in setUp cap free adds at five; assertions then read
 * StickerCountPrefs, PackStatus, dialogs, logs and the requests the server recorded. open and
 * click idle the main looper, so posted UI work has run before the assertions that follow them.
 */
package com.example.samplestickerapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.samplestickerapp.helpers.PackUploader;
import com.example.samplestickerapp.models.StickerPackDetail;
import com.wastickerapps.stickerstore.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandInServer;
import standin.StandIns;
import standin.WhatsAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class AddToWhatsAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @BeforeClass
    public static void startStandIns() {
        // Started once for the class; setUp then configures it for each test.
        StandIns.server();
    }

    @Before
    public void setUp() throws Exception {
        server = StandIns.configure("show_sticker_count_dialog", true, "free_pack_add_limit_count", 5L, "sync_invalid_packs", true);
        // Clears PackUploader's static instance through reflection, so no test starts with an
        // uploader left by an earlier one.
        Field f = PackUploader.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6"); // a device always has one
        // store_cats has four stickers and store_tiny two;
        // invalidPackIsSyncedAndPermissionDenialReported relies on two being below the three the
        // validator asks for.
        pack("store_cats", 4, true);
        pack("store_tiny", 2, true);
    }

    // files/stickerpacks/<id>/: contents.json, tray.png and n one-pixel PNG stickers.
    private void pack(String id, int n, boolean published) throws Exception {
        File dir = new File(app.getFilesDir(), "stickerpacks/" + id);
        dir.mkdirs();
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);
        Files.write(new File(dir, "tray.png").toPath(), png);
        StringBuilder stickers = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            Files.write(new File(dir, i + ".png").toPath(), png);
            // The comma goes before every entry but the first, so n = 3 gives three objects joined
            // by two commas.
            stickers.append(i > 1 ? "," : "").append("{\"image_file\":\"").append(i).append(".png\",\"emojis\":[\"😀\"]}");
        }
        // The published flag is written as given, and savedUnpublishedPackIsSentToWhatsAppAtOnce
        // passes false.
        Files.write(new File(dir, "contents.json").toPath(), ("{\"identifier\":\"" + id + "\",\"name\":\"" + id + " name\",\"publisher\":\"Pub\","
                + "\"tray_image_file\":\"tray.png\",\"published\":" + published + ",\"stickers\":[" + stickers + "]}").getBytes("UTF-8"));
    }

    // As the store list opens a pack.
    private StickerPackDetailsActivity open(String id) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StickerPackDetail detail = new StickerPackDetail();
        detail.identifier = id;
        detail.name = id + " name";
        // The details screen is built from the intent HomeActivity started, not from a hand-made
        // one, so its extras are those openStickerPackDetails sends.
        StickerPackDetailsActivity.openStickerPackDetails(detail, home);
        return idle(Robolectric.buildActivity(StickerPackDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get());
    }

    private static <T> T idle(T t) {
        // Runs every task queued on the main looper so far, so posted work finishes before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return t;
    }

    private static StickerPackDetailsActivity click(StickerPackDetailsActivity a, int id) {
        a.findViewById(id).performClick();
        return idle(a);
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
    }

    private boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void addButtonAddsPackThroughWhatsApp() {
        WhatsAppStandIn.install(app, "com.whatsapp");
        StickerPackDetailsActivity a = click(open("store_cats"), R.id.add_to_whatsapp_button);
        assertTrue(WhatsAppStandIn.answer(a));
        Intent sent = WhatsAppStandIn.lastRequest.intent;
        assertEquals(200, WhatsAppStandIn.lastRequest.requestCode);
        assertEquals("store_cats", sent.getStringExtra("sticker_pack_id"));
        assertEquals(StickerContentProvider.AUTHORITY, sent.getStringExtra("sticker_pack_authority"));
        assertEquals("store_cats name", sent.getStringExtra("sticker_pack_name"));
        // Idling after the answer lets the result handling run before the count, dialog and status
        // checks.
        idle(a);
        assertEquals(1, StickerCountPrefs.getInstance(app).getAddedCount());
        // With a limit of 5 and one add counted, 5 - 1 = 4 packs are left.
        assertEquals("4 free packs left", dialogTitle());
        assertTrue(logged("pack_added"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.already_added_text).getVisibility());
        assertTrue(new PackStatus(app, "store_cats").isAddedToWhatsApp());
        // The log request is polled with StandIns.await rather than checked at once.
        assertTrue(StandIns.await(() -> server.requests("/log").stream()
                .anyMatch(r -> "store_cats".equals(r.params.get("pack")) && "pack_add".equals(r.params.get("event_name")))));
    }

    @Test
    public void limitOfFiveBlocksTheFifthAddNotTheFourth() {
        WhatsAppStandIn.install(app, "com.whatsapp");
        // Marks the count dialog as already shown, which the assertNull below relies on to see no
        // dialog after the first click.
        StickerCountPrefs.getInstance(app).setCountDialogShown();
        // Four adds already counted; the add below brings the count to 5 and the click after it is
        // refused.
        for (int i = 0; i < 4; i++) {
            StickerCountPrefs.getInstance(app).increment();
        }
        StickerPackDetailsActivity a = click(open("store_cats"), R.id.add_to_whatsapp_button);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(WhatsAppStandIn.answer(a)); // the add counts: 5
        click(a, R.id.add_to_whatsapp_button);
        assertFalse(WhatsAppStandIn.answer(a));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.limit_reached_dialog_title), dialogTitle());
        View close = dialog.findViewById(R.id.closeButton);
        assertNotEquals(View.VISIBLE, close.getVisibility());
        // The close button is expected hidden when the limit dialog opens and visible once the
        // main looper has advanced four seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, close.getVisibility());
        dialog.findViewById(R.id.get_premium_button).performClick();
        assertEquals(PremiumFeaturesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openWhatsAppButtonsAddThroughTheSheetOrDirectly() {
        WhatsAppStandIn.install(app, "com.whatsapp");
        StickerPackDetailsActivity a = click(open("store_cats"), R.id.open_whatsapp_button);
        // The sheet is found among the activity's fragments by type, since this button shows it
        // instead of adding at once.
        AddToWhatsAppSheet sheet = (AddToWhatsAppSheet) a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AddToWhatsAppSheet).findFirst().get();
        sheet.requireView().findViewById(R.id.sheet_add_button).performClick();
        assertTrue(WhatsAppStandIn.answer(a));
        idle(a);
        assertEquals(1, StickerCountPrefs.getInstance(app).getAddedCount());
        assertTrue(new PackStatus(app, "store_cats").isAdded());

        // Turning on auto_add_enabled in sticker_count_prefs is expected to make open_whatsapp
        // send the add request with no sheet.
        app.getSharedPreferences("sticker_count_prefs", 0).edit().putBoolean("auto_add_enabled", true).apply();
        click(a, R.id.open_whatsapp);
        assertTrue(WhatsAppStandIn.answer(a));
        assertEquals(200, WhatsAppStandIn.lastRequest.requestCode);
    }

    @Test
    public void withoutWhatsAppTheInstallButtonOpensTheStore() {
        // With activity checks on, Robolectric throws when no activity handles a started intent,
        // so the add cannot reach WhatsApp and the install button appears.
        shadowOf(app).checkActivities(true);
        StickerPackDetailsActivity a = click(open("store_cats"), R.id.add_to_whatsapp_button);
        assertEquals(View.VISIBLE, a.findViewById(R.id.install_whatsapp_button).getVisibility());
        // Checks go off again so the store intent can start although nothing handles it.
        shadowOf(app).checkActivities(false);
        click(a, R.id.install_whatsapp_button);
        assertEquals("market://details?id=com.whatsapp", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void invalidPackIsSyncedAndPermissionDenialReported() {
        WhatsAppStandIn.install(app, "com.whatsapp");
        StickerPackDetailsActivity a = click(open("store_tiny"), R.id.add_to_whatsapp_button);
        WhatsAppStandIn.answer(a);
        // The two stickers fail validation, and with sync_invalid_packs on the error is expected
        // at /maker/sync_invalid.
        assertTrue(StandIns.await(() -> server.requests("/maker/sync_invalid").stream().anyMatch(r ->
                "Sticker pack store_tiny has 2 stickers, at least 3 are needed".equals(r.params.get("pack_validation_error")))));
        assertEquals(0, StickerCountPrefs.getInstance(app).getAddedCount());
        // Checked before forcedError is set, so only the second answer can produce the
        // permission_denial log.
        assertFalse(logged("permission_denial"));

        WhatsAppStandIn.forcedError = "Permission Denial: opening provider StickerContentProvider";
        WhatsAppStandIn.answer(click(a, R.id.add_to_whatsapp_button));
        assertTrue(StandIns.await(() -> logged("permission_denial")));
    }

    @Test
    public void animatedNotSupportedShowsErrorDialog() {
        WhatsAppStandIn.install(app, "com.whatsapp");
        // Prefixed with a pack name but containing the animated_not_supported_error text, which
        // the test expects to produce the validation error dialog.
        WhatsAppStandIn.forcedError = "Pack store_cats: " + app.getString(R.string.animated_not_supported_error);
        StickerPackDetailsActivity a = click(open("store_cats"), R.id.add_to_whatsapp_button);
        WhatsAppStandIn.answer(a);
        idle(a);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("validation error") instanceof ErrorDialogFragment);
        assertFalse(logged("upload_pack_and_meta_attempt"));
        assertFalse(new PackStatus(app, "store_cats").isAdded());
    }

    @Test
    public void savedUnpublishedPackIsSentToWhatsAppAtOnce() throws Exception {
        WhatsAppStandIn.install(app, "com.whatsapp", "com.whatsapp.w4b");
        // The returned server is ignored; only the show_add_prompt_on_save setting matters here.
        StandIns.configure("show_add_prompt_on_save", true);
        pack("p_abc1234", 3, false);
        // With show_add_pack_prompt set, opening the unpublished pack is expected to send the add
        // request with no button click.
        Intent intent = new Intent(app, StickerPackDetailsActivity.class)
                .putExtra("sticker_pack", "p_abc1234").putExtra("show_add_pack_prompt", true);
        StickerPackDetailsActivity a = idle(Robolectric.buildActivity(StickerPackDetailsActivity.class, intent).setup().get());
        assertTrue(WhatsAppStandIn.answer(a));
        assertEquals("p_abc1234", WhatsAppStandIn.lastRequest.intent.getStringExtra("sticker_pack_id"));
    }
}
