/*
 * Hosts GifSearchContainerFragment for the KEY_QUERY extra and turns Klipy media items into
 * GifResult objects.
 */
package com.example.samplestickerapp.stickermaker.picker.gifsearch;

import android.os.Bundle;

import com.example.samplestickerapp.BaseActivity;
import com.example.samplestickerapp.GifSearchContainerFragment;
import com.ixdarex.android.search.klipy.KlipyMediaResponse;
import com.wastickerapps.stickerstore.R;

import java.util.ArrayList;
import java.util.List;

import model.GifResult;

/** The GIF search screen for the query in KEY_QUERY. */
public class SearchActivity extends BaseActivity {

    public interface OnGifClickListener {
        void onGifClick(String gifPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_search);
        // On recreation the fragment manager restores the fragment itself, so the fragment is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.gif_search_activity_container,
                            GifSearchContainerFragment.newInstance(getIntent().getStringExtra("KEY_QUERY")))
                    .commit();
        }
    }

    /** Each item's "gif" format: its url, and width over height from its dims. */
    public static List<GifResult> toGifResults(List<KlipyMediaResponse.Item> results) {
        List<GifResult> gifResults = new ArrayList<>();
        for (KlipyMediaResponse.Item item : results) {
            // Each item must carry a "gif" format with at least two dims; a missing one throws.
            KlipyMediaResponse.Media gif = item.mediaFormats.get("gif");
            // The float cast makes the division fractional: dims of 480 and 270 give about 1.78,
            // where integer division would give 1.
            gifResults.add(new GifResult(item.id, gif.url, (float) gif.dims.get(0) / gif.dims.get(1)));
        }
        return gifResults;
    }
}
