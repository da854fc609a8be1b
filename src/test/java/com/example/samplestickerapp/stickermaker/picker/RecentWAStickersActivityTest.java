/*
 * Tests RecentWAStickersActivity, which lists .webp files from a WhatsApp Stickers folder on
 * external storage, newest first, in a 3-column grid. Files are created with chosen modification
 * times offset from T, so ordering, the new/old split and the stored last-seen date can all be
 * checked; non-.webp files are ignored. The last-seen date is kept in StickerPreferences as a
 * "yyyy-MM-dd HH:mm:ss" string. Stickers strictly after it count as new, and closing the screen
 * moves it to the newest sticker's time. Before each test, remote config is reset and storage read
 * permission is granted.
 */
package com.example.samplestickerapp.stickermaker.picker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.samplestickerapp.Sticker;
import com.example.samplestickerapp.StickerPreferences;
import com.wastickerapps.stickerstore.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RecentWAStickersActivityTest {
    /**
     * Path relative to the external storage root; the fallback test nests it under
     * Android/media/com.whatsapp/.
     */
    private static final String WA = "WhatsApp/Media/WhatsApp Stickers/";
    /**
     * Base time in milliseconds; it is a whole multiple of 1000, so offsets of 1000 land in
     * separate seconds of the stored date format.
     */
    private static final long T = 1_700_000_000_000L;
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() {
        StandIns.server();
    }

    @Before
    public void setUp() {
        StandIns.configure();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Creates an empty file and its parent folders, then sets its modification time, which the
     * activity sorts and compares on.
     */
    private static File put(String dir, String name, long time) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), dir + name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(time);
        return f;
    }

    /**
     * Formats a time the same way the stored last-seen date is compared, to the second.
     */
    private static String fmt(long time) {
        return android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(time)).toString();
    }

    private static List<Uri> uris(List<Sticker> list) {
        List<Uri> uris = new ArrayList<>();
        for (Sticker s : list) uris.add(s.getUri());
        return uris;
    }

    @Test
    public void gridShowsStickersNewestFirst() throws Exception {
        // b (T + 2000), c (T + 1000), a (T) is the expected order; note.txt is not counted, so
        // there are 3 items.
        File a = put(WA, "a.webp", T), b = put(WA, "b.webp", T + 2000), c = put(WA, "c.webp", T + 1000);
        put(WA, "note.txt", T - 1000);
        RecentWAStickersActivity activity = Robolectric.buildActivity(RecentWAStickersActivity.class).setup().get();
        assertTrue(activity.recyclerView.getAdapter() instanceof RecentStickersAdapter);
        assertEquals(3, ((GridLayoutManager) activity.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertEquals(Arrays.asList(Uri.fromFile(b), Uri.fromFile(c), Uri.fromFile(a)),
                uris(ReflectionHelpers.getField(activity, "stickers")));
    }

    @Test
    public void newStickersGetSectionsAndClosingStoresNewestDate() throws Exception {
        put(WA, "old1.webp", T);
        put(WA, "old2.webp", T + 1000);
        put(WA, "note.txt", T - 5000);
        Robolectric.buildActivity(RecentWAStickersActivity.class).setup();
        StickerPreferences prefs = StickerPreferences.getInstance(app);
        // After the first opening a last-seen date is already stored, though nothing was finished.
        String firstDate = prefs.getLastSeenStickerDate();
        assertNotNull(firstDate);

        put(WA, "new1.webp", T + 2000);
        put(WA, "new2.webp", T + 3000);
        // Sections are switched on by the remote value "true" given as a string.
        StandIns.configure("enable_sticker_sections", "true");
        ActivityController<RecentWAStickersActivity> controller = Robolectric.buildActivity(RecentWAStickersActivity.class).setup();
        RecyclerView rv = controller.get().recyclerView;
        StickerSectionAdapter sections = (StickerSectionAdapter) rv.getAdapter();
        // 6 items: a "new" header, 2 new stickers, an "old" header and 2 old stickers.
        assertEquals(6, sections.getItemCount());
        // Size OR'd with EXACTLY forms the measure spec; layout creates the view holders read
        // below.
        rv.measure(900 | View.MeasureSpec.EXACTLY, 2000 | View.MeasureSpec.EXACTLY);
        rv.layout(0, 0, 900, 2000);
        assertEquals(app.getString(R.string.new_stickers), ((TextView) rv.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals(app.getString(R.string.old_stickers), ((TextView) rv.findViewHolderForAdapterPosition(3).itemView).getText().toString());
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) rv.getLayoutManager()).getSpanSizeLookup();
        // Headers span all 3 columns and each sticker takes one.
        assertEquals(Arrays.asList(3, 1, 1, 3, 1), Arrays.asList(spans.getSpanSize(0), spans.getSpanSize(1), spans.getSpanSize(2), spans.getSpanSize(3), spans.getSpanSize(4)));
        // Opening the sectioned screen does not move the stored date.
        assertEquals(firstDate, prefs.getLastSeenStickerDate());

        // Pausing after finish() stores the newest sticker's time, T + 3000, as the new last-seen
        // date.
        controller.get().finish();
        controller.pause();
        assertEquals(fmt(T + 3000), prefs.getLastSeenStickerDate());
    }

    @Test
    public void withoutPermissionPlaceholderLeadsToSettings() {
        // Without read permission, a placeholder replaces the grid; tapping it opens a dialog
        // whose positive button leads to this app's details screen in settings.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecentWAStickersActivity activity = Robolectric.buildActivity(RecentWAStickersActivity.class).setup().get();
        View placeHolder = activity.findViewById(R.id.place_holder_rv);
        assertEquals(View.VISIBLE, placeHolder.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
        placeHolder.performClick();
        // Runs the main looper so the dialog is shown before its button is used.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }

    @Test
    public void tipShowsUntilDismissed() {
        RecentWAStickersActivity activity = Robolectric.buildActivity(RecentWAStickersActivity.class).setup().get();
        TextView tip = activity.findViewById(R.id.snackbar_text);
        assertEquals(app.getString(R.string.sticker_tab_text), tip.getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        // The dismissal is stored, so a later opening shows no tip.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StickerPreferences.getInstance(app).isStickerTabTipDismissed());
        activity = Robolectric.buildActivity(RecentWAStickersActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.snackbar_text));
    }

    @Test
    public void backButtonClosesScreen() {
        RecentWAStickersActivity activity = Robolectric.buildActivity(RecentWAStickersActivity.class).setup().get();
        activity.backButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void isNewStickerOnlyStrictlyAfterStoredDate() {
        ArrayList<Sticker> list = new ArrayList<>();
        // T + 999 falls in the same second as T, while T + 1000 is the next second.
        for (long d : new long[] {T + 1000, T + 999, T, T - 1000}) list.add(new Sticker(Uri.parse("file:///s" + d + ".webp"), new Date(d)));
        // With no stored date, no sticker counts as new.
        assertEquals(0, RecentWAStickersActivity.countNewStickers(app, list));
        StickerPreferences.getInstance(app).setLastSeenStickerDate(fmt(T));
        assertTrue(RecentWAStickersActivity.isNewSticker(0, app, list));
        assertFalse(RecentWAStickersActivity.isNewSticker(1, app, list)); // same second as the stored date
        assertFalse(RecentWAStickersActivity.isNewSticker(2, app, list));
        assertFalse(RecentWAStickersActivity.isNewSticker(3, app, list));
    }

    @Test
    public void recentStickersAreCapped() throws Exception {
        for (int i = 0; i < 12; i++) put(WA, i + ".webp", T + i * 1000);
        // Of 12 files, at most 10 come back when the first argument is true, and 11 when it is
        // false.
        assertEquals(10, RecentWAStickersActivity.getRecentStickers(true, app, false).size());
        assertEquals(11, RecentWAStickersActivity.getRecentStickers(false, app, false).size());
    }

    @Test
    public void fallbackFolderUsedWhenFirstIsMissing() throws Exception {
        // Only the Android/media/com.whatsapp copy of the folder exists, so the stickers come from
        // there.
        File s = put("Android/media/com.whatsapp/" + WA, "s.webp", T);
        put("Android/media/com.whatsapp/" + WA, "t.webp", T - 1000);
        assertEquals(Arrays.asList(Uri.fromFile(s)), uris(RecentWAStickersActivity.getRecentStickers(false, app, false)));
        // A plain file now sits at the first folder's path; it cannot be listed, and the fallback
        // folder is still used.
        put("WhatsApp/Media/", "WhatsApp Stickers", T); // a first "folder" that cannot be listed
        assertEquals(Arrays.asList(Uri.fromFile(s)), uris(RecentWAStickersActivity.getRecentStickers(false, app, false)));
    }
}
