/*
 * Shows two lists in one RecyclerView: Klipy category tags as suggestion rows at the top, then the
 * GIF results. Every position below suggestions.size() is a suggestion, and the rest index items
 * after that size is subtracted, so both lists change only through these methods, which notify the
 * RecyclerView. onSearchStarted fetches the tags asynchronously and insert adds pages of results,
 * while clearList and onSearchFailed each empty one of the two lists.
 */
package com.example.samplestickerapp.stickermaker.picker.gifsearch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ixdarex.android.core.widget.adapter.AbstractRVAdapter;
import com.ixdarex.android.search.klipy.KlipyCategoriesResponse;
import com.ixdarex.android.search.klipy.KlipyClient;
import com.ixdarex.android.search.klipy.KlipyConstants;
import com.wastickerapps.stickerstore.R;

import java.util.ArrayList;
import java.util.List;

import model.GifResult;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import searchview.GifSearchView;

/** Klipy's categories as suggestions first, then the GIFs found. */
public class GifSearchAdapter extends AbstractRVAdapter<GifSearchView, RecyclerView.ViewHolder> {

    public interface OnSuggestionClickListener {
        void onSuggestionClick(int position, String name, String keyword);
    }

    private static final int TYPE_SUGGESTION = 0;
    private static final int TYPE_GIF = 1;

    private final List<KlipyCategoriesResponse.Tag> suggestions = new ArrayList<>();
    private final List<GifResult> items = new ArrayList<>();
    private final SearchActivity.OnGifClickListener onGifClick;
    private OnSuggestionClickListener onSuggestionClick;
    /**
     * Set before insert so that each result records the search that found it.
     */
    private String query;

    public GifSearchAdapter(GifSearchView view, SearchActivity.OnGifClickListener onGifClick) {
        super(view);
        this.onGifClick = onGifClick;
    }

    public void setOnSuggestionClickListener(OnSuggestionClickListener listener) {
        this.onSuggestionClick = listener;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void clearList() {
        // Only the GIFs go; the suggestion rows stay.
        items.clear();
        notifyDataSetChanged();
    }

    /** A new search loads the suggestions again. */
    public void onSearchStarted() {
        KlipyClient.getInstance().getApi().getCategories(KlipyConstants.CONTENT_FILTER)
                .enqueue(new Callback<KlipyCategoriesResponse>() {
                    @Override
                    public void onResponse(Call<KlipyCategoriesResponse> call, Response<KlipyCategoriesResponse> response) {
                        // The suggestions are replaced only when the reply has a body with tags. A
                        // failed or empty reply leaves the old ones shown.
                        if (response.body() != null && response.body().tags != null) {
                            suggestions.clear();
                            suggestions.addAll(response.body().tags);
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<KlipyCategoriesResponse> call, Throwable t) {
                    }
                });
    }

    public void onSearchFailed() {
        suggestions.clear();
        notifyDataSetChanged();
    }

    /** The GIFs are tagged with the query that found them; a first page replaces the list. */
    public void insert(List<GifResult> results, boolean isAppend) {
        for (GifResult result : results) {
            // query is whatever setQuery last stored, and may be null.
            result.setSearchTerm(query);
        }
        if (!isAppend) {
            items.clear();
        }
        // Taken after any clear, and it counts the suggestion rows, so it is the adapter position
        // of the first new GIF. Example: with 5 suggestions and 20 GIFs, appending 10 notifies
        // positions 25 to 34.
        int start = getItemCount();
        items.addAll(results);
        if (isAppend) {
            notifyItemRangeInserted(start, results.size());
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position < suggestions.size() ? TYPE_SUGGESTION : TYPE_GIF;
    }

    @Override
    public int getItemCount() {
        return suggestions.size() + items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_GIF) {
            return new GifItemViewHolder(inflater.inflate(R.layout.item_gif, parent, false), getRef(), onGifClick);
        }
        // RecyclerView.ViewHolder is abstract, hence the empty subclass. The suggestion layout's
        // root must be a TextView, because onBindViewHolder casts it.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_gif_suggestion, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GifItemViewHolder) {
            // GIF rows come after the suggestions, so with 5 suggestions position 7 is
            // items.get(2).
            GifResult item = items.get(position - suggestions.size());
            ((GifItemViewHolder) holder).bind(item);
            ((GifItemViewHolder) holder).tryBind(item, StaggeredGridLayoutManager.VERTICAL);
            return;
        }
        final KlipyCategoriesResponse.Tag tag = suggestions.get(position);
        ((TextView) holder.itemView).setText(tag.name);
        // The position is read when the row is clicked, not when it is bound, so it stays right
        // after rows shift. setOnSuggestionClickListener must have been called first, since the
        // field is used without a null check.
        holder.itemView.setOnClickListener(v ->
                onSuggestionClick.onSuggestionClick(holder.getBindingAdapterPosition(), tag.name, tag.searchterm));
    }
}
