/*
 * Shows one GIF search result in a staggered grid cell. bind stores the result and loads its URL
 * into the image with Glide. tryBind schedules a one-time resize of the cell from the result's
 * aspect ratio. A tap on the cell reports a share and hands the URL to the click callback. The
 * stored item links bind to the click path, and sizes go to an optional listener.
 */
package com.example.samplestickerapp.stickermaker.picker.gifsearch;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.ixdarex.android.core.widget.viewholder.StaggeredGridLayoutItemViewHolder;
import com.ixdarex.android.search.klipy.KlipyClient;
import com.wastickerapps.stickerstore.R;

import itemsize.ItemSizeListener;
import model.GifResult;
import searchview.GifSearchView;
import ui.ViewPreDrawListener;

public class GifItemViewHolder extends StaggeredGridLayoutItemViewHolder {

    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final View audioView;
    /**
     * Last bound result; it stays null until bind succeeds, and taps before then do nothing.
     */
    private GifResult item;
    private ItemSizeListener listener;
    private SearchActivity.OnGifClickListener onGifClick;

    public GifItemViewHolder(@NonNull View itemView, @Nullable GifSearchView viewModel, SearchActivity.OnGifClickListener onGifClick) {
        super(itemView, viewModel);
        this.onGifClick = onGifClick;
        imageView = itemView.findViewById(R.id.gdi_iv_image);
        progressBar = itemView.findViewById(R.id.gdi_pb_loading);
        audioView = itemView.findViewById(R.id.gdi_v_audio);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAndSelect();
            }
        });
    }

    /**
     * Returns without effect when the holder has no context or nothing is bound; otherwise reports
     * the share with the result's id and search term, then passes its URL to the click callback.
     */
    private void shareAndSelect() {
        if (!this.hasContext() || this.item == null) {
            return;
        }
        KlipyClient.getInstance().share(item.getId(), item.getSearchTerm());
        String uri = item.getUrl();
        this.onGifClick.onGifClick(uri);
    }

    /**
     * Defers sizing to the next pre-draw pass, when the view has been measured, then sets the
     * dimension across the scroll axis from the measured one.
     */
    private void resizeToAspect(@NonNull final View v, @NonNull final GifResult item, final int orientation) {
        final float aspectRatio = item.getAspectRatio();
        v.getViewTreeObserver().addOnPreDrawListener(new ViewPreDrawListener(v) {
            @Override
            public boolean onViewPreDraw(@NonNull View child) {
                // Removed first so this listener runs only once; each tryBind call adds a new one.
                child.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                // vertical: height follows the measured width
                if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                    final int availableWidth = child.getMeasuredWidth();
                    // Aspect ratio is width over height: a 300 px wide cell with ratio 1.5 gets a
                    // height of Math.round(300 / 1.5) = 200.
                    final int computedHeight = Math.round(availableWidth / aspectRatio);
                    layoutParams.height = computedHeight;
                }
                // horizontal: width follows the measured height
                if (orientation == StaggeredGridLayoutManager.HORIZONTAL) {
                    final int availableHeight = child.getMeasuredHeight();
                    // Same ratio the other way: a 200 px tall cell with ratio 1.5 gets a width of
                    // 300.
                    final int computedWidth = Math.round(availableHeight * aspectRatio);
                    layoutParams.width = computedWidth;
                }
                if (listener != null) {
                    // Reported before the params are applied; the dimension not recomputed is
                    // passed as it already stands in the layout params.
                    listener.onSizeResolved(item.getId(), layoutParams.width, layoutParams.height, orientation);
                }
                child.setLayoutParams(layoutParams);
                return true;
            }
        });
    }

    public void bind(GifResult item) {
        if (item == null || !this.hasContext()) {
            return;
        }
        this.item = item;
        // Hidden on every bind, so a recycled cell never keeps it visible.
        audioView.setVisibility(View.GONE);

        final String url = this.item.getUrl();
        if (url != null && !url.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            Glide.with(this.getContext()).load(url).into(imageView);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setListener(ItemSizeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false and schedules nothing for a null item or a holder without context.
     */
    public boolean tryBind(GifResult item, int orientation) {
        if (item == null || !this.hasContext()) {
            return false;
        }
        resizeToAspect(this.itemView, item, orientation);
        return true;
    }
}
