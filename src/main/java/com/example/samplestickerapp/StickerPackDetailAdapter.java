/*
 * Binds a grid of sticker cells with Glide, and a cell shows errorResource when its image fails to
 * load. Each cell's size and padding are fixed when the cell is created. The setters only store
 * the new source; the grid redraws when the adapter is notified of a change.
 */
package com.example.samplestickerapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.wastickerapps.stickerstore.R;

import java.io.File;
import java.util.List;

/** The pack's sticker grid: preview image urls until the pack is set, then the pack's stickers. */
public class StickerPackDetailAdapter extends RecyclerView.Adapter<StickerPackDetailAdapter.StickerViewHolder> {

    public interface OnStickerClickListener {
        void onStickerClick(StickerPack stickerPack, int position);
    }

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final int errorResource;
    private final int imageSize;
    private final int imagePadding;
    private final OnStickerClickListener listener;
    private StickerPack stickerPack;
    /**
     * Read only while stickerPack is null; if it is also null, the count is zero.
     */
    private List<String> previewImages;

    public StickerPackDetailAdapter(Context context, LayoutInflater layoutInflater, int errorResource, int imageSize,
                                    int imagePadding, StickerPack stickerPack, OnStickerClickListener listener) {
        this.context = context;
        this.layoutInflater = layoutInflater;
        this.errorResource = errorResource;
        this.imageSize = imageSize;
        this.imagePadding = imagePadding;
        this.stickerPack = stickerPack;
        this.listener = listener;
    }

    public void setStickerPack(StickerPack stickerPack) {
        this.stickerPack = stickerPack;
    }

    public void setPreviewImages(List<String> previewImages) {
        this.previewImages = previewImages;
    }

    @NonNull
    @Override
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.sticker_image_item, parent, false);
        ImageView image = view.findViewById(R.id.sticker_preview);
        // Makes the cell square, imageSize pixels on each side, before it is laid out.
        image.getLayoutParams().width = imageSize;
        image.getLayoutParams().height = imageSize;
        image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
        if (stickerPack != null) {
            // The image is read from the pack's folder by the sticker's file name; for pack p_1
            // and file 01.webp that is files/stickerpacks/p_1/01.webp.
            File file = new File(context.getFilesDir(), "stickerpacks/" + stickerPack.identifier + "/"
                    + stickerPack.getStickers().get(position).getImageFileName());
            Glide.with(context).load(file).error(errorResource).into(holder.image);
            // The position is read at click time because a position held from binding can go stale
            // after items move. It is NO_POSITION (-1) if the holder is no longer bound.
            holder.image.setOnClickListener(v -> listener.onStickerClick(stickerPack, holder.getBindingAdapterPosition()));
        } else {
            Glide.with(context).load(previewImages.get(position)).error(errorResource).into(holder.image);
            // Clearing the listener stops a recycled cell from firing a click for a pack it no
            // longer shows.
            holder.image.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // When a pack is set it takes precedence over the previews, matching onBindViewHolder.
        if (stickerPack != null) {
            return stickerPack.getStickers().size();
        }
        return previewImages == null ? 0 : previewImages.size();
    }

    /**
     * The image view is found once here, so binding doesn't search the layout again.
     */
    static class StickerViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        StickerViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.sticker_preview);
        }
    }
}
