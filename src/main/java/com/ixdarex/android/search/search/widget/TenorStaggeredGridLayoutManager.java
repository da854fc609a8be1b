package com.ixdarex.android.search.search.widget;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/** The staggered grid of the GIF search results. */
public class TenorStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public TenorStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
