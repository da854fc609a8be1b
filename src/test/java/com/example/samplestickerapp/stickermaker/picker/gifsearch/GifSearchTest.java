/*
 * Drives SearchActivity's GIF search against the StandIns server through KlipyClient. It covers
 * the first page of 18 results, paging on scroll, the error views, suggestion taps, and a GIF tap
 * that downloads the file and opens GifCropActivity. The grid shows 4 category cells before the
 * GIFs, so expected counts add 4. Failures are forced by re-creating KlipyClient with an empty
 * key, which the server refuses. After each test the key from resources is restored, so a broken
 * client does not carry into the next test. Search, logging and download finish asynchronously, so
 * results are polled with StandIns.await.
 */
package com.example.samplestickerapp.stickermaker.picker.gifsearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.samplestickerapp.StickerPackRequest;
import com.example.samplestickerapp.helpers.GifSearchLogger;
import com.example.samplestickerapp.stickermaker.GifCropActivity;
import com.ixdarex.android.core.response.BaseError;
import com.ixdarex.android.core.util.AbstractLayoutManagerUtils;
import com.ixdarex.android.search.klipy.KlipyClient;
import com.ixdarex.android.search.search.widget.TenorStaggeredGridLayoutManager;
import com.wastickerapps.stickerstore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import source.StickerSource;
import standin.StandInServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class GifSearchTest {

    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() {
        StandIns.server();
    }

    @Before
    public void setUp() throws Exception {
        server = StandIns.configure();
        // Clears the logger singleton so it reads the country set within each test.
        reset(GifSearchLogger.class, "instance");
    }

    @After
    public void restoreClient() throws Exception {
        klipyKey(app.getString(R.string.klipy_api_key));
    }

    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A new KlipyClient with this key; the stand-in refuses an empty one. */
    private static void klipyKey(String key) throws Exception {
        // Clearing sInstance first lets init build a client with the new key.
        reset(KlipyClient.class, "sInstance");
        KlipyClient.init(key);
    }

    private SearchActivity start(String query) {
        // Extras mirror what a suggestion tap passes on; the request options mark an animated
        // sticker coming from GIF search.
        Intent intent = new Intent(app, SearchActivity.class)
                .putExtra("KEY_QUERY", query)
                .putExtra("KEYWORD_TYPE", "suggestion")
                .putExtra(GifCropActivity.EXTRA_FROM_GIF_SEARCH, true)
                .putExtra("sticker_request_options", new StickerPackRequest.Builder().setAnimated(true).setFromGifSearch(true).build());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static RecyclerView grid(SearchActivity a) {
        return a.findViewById(R.id.as_rv_recyclerview);
    }

    /** The 4 categories, then the GIFs. */
    private static boolean shows(RecyclerView rv, int gifs) {
        return StandIns.await(() -> rv.getAdapter().getItemCount() == 4 + gifs);
    }

    private static String message(SearchActivity a) {
        return ((TextView) a.findViewById(R.id.error_view_message)).getText().toString();
    }

    private List<StandInServer.Recorded> searches() {
        return server.requests("/v2/search");
    }

    @Test
    public void searchShowsFirstPageInTwoColumnGrid() {
        // Counting earlier requests lets the test pick out the one this activity made.
        int before = searches().size();
        RecyclerView rv = grid(start("cat"));
        assertTrue(shows(rv, 18));
        Map<String, String> p = searches().get(before).params;
        assertEquals("cat", p.get("q"));
        assertEquals("18", p.get("limit"));
        assertEquals(2, ((TenorStaggeredGridLayoutManager) rv.getLayoutManager()).getSpanCount());
        View cell = rv.findViewHolderForAdapterPosition(4).itemView; // cat01, 480x270
        // Cell height follows the GIF's aspect ratio: a 540 px wide cell for 480x270 gets 540 /
        // (480 / 270) = 303.75, rounded to 304.
        assertTrue(StandIns.await(() -> cell.getMeasuredWidth() > 0
                && cell.getLayoutParams().height == Math.round(cell.getMeasuredWidth() / (480f / 270f))));
    }

    @Test
    public void scrollLoadsNextPageAndEmptyNextStopsPaging() throws Exception {
        RecyclerView rv = grid(start("cat"));
        assertTrue(shows(rv, 18));
        int before = searches().size();
        rv.scrollBy(0, 10000);
        // The next page adds 3 GIFs, 21 in all, and is requested with pos "18", right after the
        // first page.
        assertTrue(shows(rv, 21));
        assertEquals("18", searches().get(before).params.get("pos"));
        rv.scrollBy(0, 10000); // to the new end; next is now empty
        // The pause and empty await let any further page request arrive; there is only one, and
        // the last visible position is 24, the final item (4 + 21 - 1).
        Thread.sleep(300);
        StandIns.await(() -> true);
        assertEquals(24, AbstractLayoutManagerUtils.findLastVisibleItemPosition(rv.getLayoutManager()));
        assertEquals(before + 1, searches().size());
    }

    @Test
    public void failedFirstPageShowsNoMatchView() throws Exception {
        // With an empty key the first page fails.
        klipyKey("");
        SearchActivity a = start("dog");
        View error = a.findViewById(R.id.error_view);
        assertTrue(StandIns.await(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, grid(a).getVisibility());
        assertEquals(app.getString(R.string.gif_search_no_match), message(a));
        // The no-match view offers no retry button.
        assertEquals(View.GONE, a.findViewById(R.id.error_view_button).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("gif_search_no_results")));
    }

    @Test
    public void failedNextPageKeepsResults() throws Exception {
        SearchActivity a = start("cat");
        RecyclerView rv = grid(a);
        assertTrue(shows(rv, 18));
        // Only the next page fails now; the 18 GIFs already shown stay, and no error view appears.
        klipyKey("");
        int before = searches().size();
        rv.scrollBy(0, 10000);
        assertTrue(StandIns.await(() -> searches().size() > before));
        Thread.sleep(300);
        StandIns.await(() -> true);
        assertEquals(4 + 18, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void noInternetButtonRetriesSearch() {
        SearchActivity a = start("cat");
        RecyclerView rv = grid(a);
        assertTrue(shows(rv, 18));
        Fragment container = a.getSupportFragmentManager().findFragmentById(R.id.gif_search_activity_container);
        GifSearchFragment f = (GifSearchFragment) container.getChildFragmentManager().findFragmentById(R.id.gif_search_fragment_container);
        // An error about an unresolved host is shown as the no-internet message, whose button
        // reruns the search exactly once.
        f.onSearchError(new BaseError("Unable to resolve host \"api.klipy.com\": No address associated with hostname"), false);
        assertEquals(app.getString(R.string.gif_search_no_internet), message(a));
        int before = searches().size();
        a.findViewById(R.id.error_view_button).performClick();
        assertTrue(shows(rv, 18));
        assertEquals(before + 1, searches().size());
        assertEquals(View.GONE, a.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void suggestionTapLogsAndSearchesCategory() {
        SearchActivity a = start("cat");
        RecyclerView rv = grid(a);
        assertTrue(shows(rv, 18));
        // Set before the tap because the search log sends the SIM country.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us"); // the log sends the country
        // Position 1 is the second category cell, which opens a new SearchActivity for "dog" and
        // logs it as a suggestion.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick(); // Dogs
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dog", next.getStringExtra("KEY_QUERY"));
        assertEquals("suggestion", next.getStringExtra("KEYWORD_TYPE"));
        assertTrue(StandIns.await(() -> server.requests("/log_gif_search").stream()
                .anyMatch(r -> "dog".equals(r.params.get("query")) && "suggestion".equals(r.params.get("keyword_type")))));
    }

    @Test
    public void gifTapSharesDownloadsAndOpensCrop() throws Exception {
        SearchActivity a = start("cat");
        RecyclerView rv = grid(a);
        assertTrue(shows(rv, 18));
        rv.findViewHolderForAdapterPosition(4).itemView.performClick(); // cat01
        View loading = a.findViewById(R.id.loading_animation);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The loading view stays visible until the crop screen is started.
        assertTrue(StandIns.await(() -> shadowOf(a).peekNextStartedActivity() != null));
        assertEquals(View.GONE, loading.getVisibility());
        // The tapped GIF's share is registered with its id and the query.
        assertTrue(server.requests("/v2/registershare").stream()
                .anyMatch(r -> "cat01".equals(r.params.get("id")) && "cat".equals(r.params.get("q"))));
        // The download is saved at animatedWebp/tenorGif.gif, and its path is passed on as the
        // request URI.
        File gif = new File(a.getFilesDir(), "animatedWebp/tenorGif.gif");
        assertTrue(gif.length() > 0);
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(GifCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("cat", crop.getStringExtra("KEY_QUERY"));
        // The crop screen receives keyword type "query", although this activity was started with
        // "suggestion".
        assertEquals("query", crop.getStringExtra("KEYWORD_TYPE"));
        assertTrue(crop.getBooleanExtra(GifCropActivity.EXTRA_FROM_GIF_SEARCH, false));
        StickerPackRequest req = crop.getParcelableExtra("sticker_request_options");
        assertTrue(req.isAnimated() && req.isFromGifSearch() && req.getSource() == StickerSource.ONLINE_GIF);
        assertEquals(gif.getPath(), req.getUri().getPath());

        Fragment container = a.getSupportFragmentManager().findFragmentById(R.id.gif_search_activity_container);
        Method click = GifSearchFragment.class.getDeclaredMethod("onGifClicked", String.class);
        click.setAccessible(true);
        // Calls onGifClicked directly with a URL the server has no file for; the failed download
        // shows a toast, hides the loading view and starts no activity.
        click.invoke(container.getChildFragmentManager().findFragmentById(R.id.gif_search_fragment_container), server.baseUrl() + "/media/gone.gif");
        assertTrue(StandIns.await(() -> "Could not download the selected GIF.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, loading.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
