/*
 * Runs a paged GIF search for the query passed in its arguments and shows the results in a
 * two-column staggered grid, then turns a tapped GIF into a sticker crop request. The presenter
 * calls back into onSearchResults or onSearchError. nextPos holds the cursor for the next page,
 * and isLoading keeps the scroll listener from asking twice. A tap downloads the GIF on a
 * background task into the app's files directory while a loading view is shown, and the task opens
 * the crop screen when the file is ready. Suggestion taps open a new search screen instead.
 */
package com.example.samplestickerapp.stickermaker.picker.gifsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.samplestickerapp.AnalyticsLogger;
import com.example.samplestickerapp.ErrorViewConfig;
import com.example.samplestickerapp.GifSearchContainerFragment;
import com.example.samplestickerapp.StickerPackLoader;
import com.example.samplestickerapp.StickerPackRequest;
import com.example.samplestickerapp.helpers.GifSearchLogger;
import com.example.samplestickerapp.stickermaker.GifCropActivity;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixdarex.android.core.response.BaseError;
import com.ixdarex.android.core.util.AbstractLayoutManagerUtils;
import com.ixdarex.android.core.util.AbstractUIUtils;
import com.ixdarex.android.search.klipy.KlipyMediaResponse;
import com.ixdarex.android.search.search.widget.TenorStaggeredGridLayoutManager;
import com.wastickerapps.stickerstore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import decoration.SpacingItemDecoration;
import errorview.ErrorViewHelper;
import errorview.OnErrorViewButtonClickListener;
import presenter.GifSearchPresenter;
import presenterimpl.GifSearchPresenterImpl;
import searchview.GifSearchView;
import source.StickerSource;

public class GifSearchFragment extends Fragment
        implements GifSearchView, OnErrorViewButtonClickListener {

    static {
        // Loads the native library when the class is first initialized; if it cannot be loaded,
        // UnsatisfiedLinkError is thrown and the fragment class cannot be used.
        System.loadLibrary("webp_wrap");
    }

    private RecyclerView recyclerView;
    private RelativeLayout loadingView;
    private View rootView;
    private GifSearchAdapter adapter;
    private TenorStaggeredGridLayoutManager layoutManager;
    /**
     * True while a page request is outstanding; set by the scroll listener and cleared by both
     * result callbacks.
     */
    private boolean isLoading;
    /**
     * Read from the arguments in onCreate; while it stays empty, onCreateView sets up no
     * presenter, adapter or grid.
     */
    private String searchQuery = "";
    ArrayList personalStickers;
    /**
     * Paging cursor from the last response; empty means no further page is known, and a fresh
     * search resets it.
     */
    private String nextPos = "";
    private GifSearchPresenter searchClient;
    GifSearchContainerFragment listener;

    /**
     * Downloads one GIF URL to a file and then, on the main thread, either shows the error text or
     * starts the crop screen; the loading callback runs on both paths.
     */
    private static class DownloadGifTask extends AsyncTask<String, Integer, String> {
        private final String query;
        private final Activity activity;

        File gifFile;
        DownloadCallback callback;

        public DownloadGifTask(Activity activity, File path, String query, DownloadCallback callback) {
            // Fixed name, so each download overwrites the file from the previous one in the same
            // directory.
            this.gifFile = new File(path, "tenorGif.gif");
            this.activity = activity;
            this.query = query;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d("LYRANT", "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    return "Could not download the selected GIF.";
                }

                int fileLength = connection.getContentLength();

                input = connection.getInputStream();
                output = new FileOutputStream(gifFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // Content length is -1 when the server does not send it, so progress is
                    // published only for a known size: with 8192 bytes, the first 4096-byte chunk
                    // reports 50.
                    if (fileLength > 0) {
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
                long t = System.currentTimeMillis();
                Log.d("CropGif", String.format("Time taken = %d", System.currentTimeMillis() - t));
            } catch (Exception e) {
                e.printStackTrace();
                return "Could not download the GIF.";
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // AsyncTask calls this only for tasks that were not cancelled.
            super.onPostExecute(errorMessage);
            // A failed download shows its message and opens no crop screen.
            if (errorMessage != null) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                callback.onGifReady();
                return;
            }
            // The request points at the downloaded file by its plain path and marks it as an
            // animated GIF from the online search.
            StickerPackRequest stickerPackRequest = new StickerPackRequest.Builder().setAnimated(true).setSource(StickerSource.ONLINE_GIF).setFromGifSearch(true).setUri(Uri.parse(gifFile.toString())).build();
            Intent intent = new Intent(activity, GifCropActivity.class);
            intent.putExtra("sticker_request_options", stickerPackRequest);
            // The query goes along so the crop screen gets the search term, with the keyword type
            // set to query.
            intent.putExtra("KEY_QUERY", query);
            intent.putExtra("KEYWORD_TYPE", "query");
            intent.putExtra(GifCropActivity.EXTRA_FROM_GIF_SEARCH, true);
            activity.startActivity(intent);

            callback.onGifReady();
        }
    }

    public interface DownloadCallback{
        void onGifReady();
    }

    private void downloadGif(File gifDir, String gifUrl) {
        // The current query and hideLoading travel with the task, so the loading view is hidden
        // once the task finishes.
        DownloadGifTask gifTask = new DownloadGifTask(requireActivity(), gifDir, searchQuery, this::hideLoading);
        gifTask.execute(gifUrl);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        loadingView.setVisibility(View.GONE);
    }

    private void onGifClicked(String gifPath){
        AnalyticsLogger.logEvent(getContext(), "animated_gif_item_clicked");
        // GIFs go into an animatedWebp folder under the app's files directory, created on first
        // use.
        final File gifDir = new File(requireActivity().getFilesDir(), "animatedWebp");
        if (!gifDir.exists()) {
            gifDir.mkdirs();
        }
        downloadGif(gifDir, gifPath);
    }

    private void launchSearchActivity(int position, String name, String keyword) {
        // Opens a new search screen for the tapped suggestion keyword and logs it as a suggestion
        // search; the crop request it carries has no URI yet.
        GifSearchLogger.Companion.getInstance(getContext()).logSearch(keyword, "suggestion");
        Intent intent = new Intent(getContext(), SearchActivity.class);
        intent.putExtra("KEY_QUERY", keyword);
        intent.putExtra("KEYWORD_TYPE", "suggestion");
        intent.putExtra(GifCropActivity.EXTRA_FROM_GIF_SEARCH, true);
        intent.putExtra("sticker_request_options", new StickerPackRequest.Builder()
                .setAnimated(true)
                .setFromGifSearch(true)
                .build());
        startActivity(intent);
    }

    public GifSearchFragment() {
    }

    public static GifSearchFragment newInstance(String query) {
        GifSearchFragment fragment = new GifSearchFragment();
        Bundle args = new Bundle();
        // Stored under search_query, the key onCreate reads back.
        args.putString("search_query", query);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * forceRefresh false starts the first page: the cursor and loading flag reset and the adapter
     * is cleared before the request. forceRefresh true asks for the next page and stops when no
     * cursor is known. Pages are requested 18 items at a time, and an empty query sends no
     * request.
     */
    private void search(String query, boolean forceRefresh) {
        recyclerView.setVisibility(View.VISIBLE);
        if (!forceRefresh) {
            // first page
            nextPos = "";
            isLoading = false;
            adapter.clearList();
            adapter.onSearchStarted();
        } else {
            if (TextUtils.isEmpty(nextPos)) {
                return;
            }
        }
        if (!TextUtils.isEmpty(query)) {
            searchClient.search(query, 18, nextPos, forceRefresh);
        }
    }

    private void retrySearch() {
        AnalyticsLogger.logEvent(getContext(), "try_again");
        if (!TextUtils.isEmpty(searchQuery)) {
            search(searchQuery, false);
        }
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);
            // Only downward scrolls can trigger a page load.
            if (dy > 0) { // detect scroll down
                final int totalItemCount = rv.getLayoutManager().getItemCount();
                final int lastVisibleItem = AbstractLayoutManagerUtils.findLastVisibleItemPosition(layoutManager);
                final int spanCount = AbstractLayoutManagerUtils.getSpanCount(rv.getLayoutManager());
                // load the next page once the end is within three rows
                if (!isLoading && totalItemCount <= (lastVisibleItem + spanCount * 3)) {
                    isLoading = true;
                    search(searchQuery, true);
                }
            }
        }
    };

    @Override
    public void onSearchResults(@NonNull KlipyMediaResponse searchResults, boolean isPagination) {
        // A null or empty next value stops further paging, because search then returns early for
        // page requests.
        this.nextPos = searchResults.next;
        this.adapter.insert(SearchActivity.toGifResults(searchResults.results), isPagination);
        this.isLoading = false;
    }

    @Override
    public void onSearchError(@NonNull BaseError error, boolean isPagination) {
        // Cleared for every error, so a failed page load can be retried by scrolling again.
        isLoading = false;
        // Only a failed first page replaces the grid with an error view and tells the parent that
        // nothing was found.
        if (!isPagination) {
            adapter.onSearchFailed();
            recyclerView.setVisibility(View.GONE);
            ErrorViewHelper.showError(rootView, ErrorViewConfig.NO_MATCHING_GIF_FOUND);
            listener.onNoResultsFound();
            if(error.getMessage() != null) {
                // A host-lookup failure in the message text means there is no network, so the
                // no-match error is replaced by the no-internet one, whose button calls back into
                // this fragment.
                if (error.getMessage().contains("Unable to resolve host \"api.klipy.com\": No address associated with hostname")) {
                    ErrorViewHelper.showErrorWithButton(rootView, ErrorViewConfig.NO_INTERNET, this);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is cast to GifSearchContainerFragment, so hosting this fragment
        // under a parent of another type throws ClassCastException.
        listener = (GifSearchContainerFragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            searchQuery = getArguments().getString("search_query");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_tenor_gif_search, container, false);
        recyclerView = view.findViewById(R.id.as_rv_recyclerview);
        loadingView = view.findViewById(R.id.loading_animation);
        rootView = view.findViewById(R.id.root_view_tenor_gif);
        personalStickers = StickerPackLoader.getStickers(requireActivity(), StickerPackLoader.PackType.PERSONAL);
        SearchActivity.OnGifClickListener onGifClick = this::onGifClicked;
        if (!TextUtils.isEmpty(searchQuery)) {
            searchClient = new GifSearchPresenterImpl(this);
            adapter = new GifSearchAdapter(this, onGifClick);
            adapter.setOnSuggestionClickListener(this::launchSearchActivity);
            adapter.setQuery(searchQuery);
            layoutManager = new TenorStaggeredGridLayoutManager(2, TenorStaggeredGridLayoutManager.VERTICAL);
            // Spacing of 4 dp, converted to pixels for this screen.
            recyclerView.addItemDecoration(new SpacingItemDecoration(AbstractUIUtils.dpToPx(this.getContext(), 4)));

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(scrollListener);

            // The first page is requested only after the adapter and layout manager are attached.
            search(searchQuery, false);
        }
        return view;
    }

    @Override
    public void onErrorAndLoadingMessageViewPrimaryButtonClick(ErrorViewConfig errorViewConfig) {
        // Only the no-internet error view's button retries, and retrySearch does nothing for an
        // empty query.
        if (errorViewConfig == ErrorViewConfig.NO_INTERNET) {
            retrySearch();
        }
    }
}
