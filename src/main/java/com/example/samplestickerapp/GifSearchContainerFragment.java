/*
 * Takes a search query through its arguments and shows a GifSearchFragment for it in a child
 * container. When the search reports no results, it logs an analytics event carrying the query.
 */
package com.example.samplestickerapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.example.samplestickerapp.stickermaker.picker.gifsearch.GifSearchFragment;
import com.wastickerapps.stickerstore.R;

/** Hosts the GIF search of one query. */
public class GifSearchContainerFragment extends Fragment {

    private String query;

    public static GifSearchContainerFragment newInstance(String query) {
        GifSearchContainerFragment fragment = new GifSearchContainerFragment();
        Bundle args = new Bundle();
        args.putString("KEY_QUERY", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        query = requireArguments().getString("KEY_QUERY");
        View view = inflater.inflate(R.layout.fragment_gif_search_container, container, false);
        // Runs only on a fresh start. After recreation the child fragment manager restores the
        // existing search fragment, and replacing it would throw away that fragment's state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.gif_search_fragment_container, GifSearchFragment.newInstance(query))
                    .commit();
        }
        return view;
    }

    /** Called by the search when its first page fails. */
    public void onNoResultsFound() {
        // query is set in onCreateView, so this call relies on the view having been created first.
        AnalyticsLogger.logEventWithValue(getContext(), "gif_search_no_results", query);
    }
}
