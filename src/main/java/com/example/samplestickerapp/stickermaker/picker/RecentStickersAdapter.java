/*
 * Shows each Sticker of its list as an image in recent_sticker_item, loading the sticker's Uri
 * through Glide. The list is held by reference and replaced by updateStickers, which also hands
 * the new list to RecentWAStickersActivity.applyAdapter.
 */
package com.example.samplestickerapp.stickermaker.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.samplestickerapp.Sticker;
import com.wastickerapps.stickerstore.R;

import java.util.ArrayList;

/** The grid of recent WhatsApp stickers: one image cell a sticker. */
public class RecentStickersAdapter extends RecyclerView.Adapter<RecentStickersAdapter.ViewHolder> {

    /**
     * Not final: updateStickers swaps it, and getItemCount and onBindViewHolder read whichever
     * list is current.
     */
    private ArrayList<Sticker> stickers;
    private final Context context;

    // The screen passes (stickers, this, false, this, false, 0, false, true); only the list and the
    // context are used here.
    public RecentStickersAdapter(ArrayList<Sticker> stickers, Context context, boolean unlocked,
                                 RecentWAStickersActivity activity, boolean showAllStickers,
                                 int selectedCount, boolean selectionMode, boolean recentStickers) {
        this.stickers = stickers;
        this.context = context;
    }

    public void updateStickers(ArrayList<Sticker> list, RecyclerView recyclerView, RecentStickersAdapter adapter) {
        // The field is swapped before applyAdapter runs, so any count or bind that follows reads
        // the new list.
        stickers = list;
        RecentWAStickersActivity.applyAdapter(context, list, recyclerView, adapter);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_sticker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Glide ties the load to the context's lifecycle. Loading into a recycled holder's image
        // replaces that holder's earlier request.
        Glide.with(context).load(stickers.get(position).getUri()).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.sticker_image);
        }
    }
}
