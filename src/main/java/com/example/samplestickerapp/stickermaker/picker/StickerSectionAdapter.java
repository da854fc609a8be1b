/*
 * Merges title rows into another adapter's list without changing that list. The sections map holds
 * header positions in the combined list, and every other position is shifted back to the base
 * adapter's position before the call is passed on. View types are raised by one so that type 0 is
 * left for headers, and a span lookup makes each header fill a whole grid row. Until setSections
 * is called there are no headers, and every position passes straight through.
 */
package com.example.samplestickerapp.stickermaker.picker;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * Wraps the base adapter and puts a title row before the items at each section's position. In a
 * GridLayoutManager the title rows span the whole row.
 */
public class StickerSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = 0;

    private final Context context;
    private final int sectionResourceId;
    private final int textResourceId;
    private final RecyclerView.Adapter baseAdapter;
    // Sectioned position -> header.
    private final SparseArray<SectionHeader> sections = new SparseArray<>();

    // newCount: the number of new stickers; the headers' positions (set by setSections) carry it.
    public StickerSectionAdapter(Context context, int sectionResourceId, int textResourceId,
                                 RecyclerView recyclerView, RecyclerView.Adapter baseAdapter, int newCount) {
        this.context = context;
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.baseAdapter = baseAdapter;
        // The RecyclerView must already have a GridLayoutManager; any other manager fails this
        // cast.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /** Each header's position is in the base adapter's positions: it goes before that item. */
    public void setSections(SectionHeader[] headers) {
        sections.clear();
        // Sorting, which reorders the caller's array, lets each header's offset be the number of
        // headers before it and keeps the SparseArray keys appended in rising order. Example:
        // headers at base positions 0 and 3 land at 0 and 4, since one header now sits before the
        // second.
        Arrays.sort(headers, (a, b) -> Integer.compare(a.position, b.position));
        int offset = 0;
        for (SectionHeader header : headers) {
            sections.append(header.position + offset, header);
            offset++;
        }
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        // Counts the headers at or before this position. The keys are in rising order, so the loop
        // stops at the first one past it. Example: with keys 0 and 4, position 5 counts two
        // headers and maps to base position 3.
        for (int i = 0; i < sections.size() && sections.keyAt(i) <= sectionedPosition; i++) {
            offset--;
        }
        return sectionedPosition + offset;
    }

    @Override
    public int getItemViewType(int position) {
        // Base types are raised by one so they never equal SECTION_TYPE; onCreateViewHolder takes
        // the one off again.
        return isSectionHeaderPosition(position) ? SECTION_TYPE
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            return new SectionViewHolder(LayoutInflater.from(context).inflate(sectionResourceId, parent, false), textResourceId);
        }
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(sections.get(position).title);
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemCount() {
        // Example: 6 base items and 2 headers give 8 rows.
        return baseAdapter.getItemCount() + sections.size();
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionViewHolder(android.view.View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    public static class SectionHeader {
        final int position;
        final CharSequence title;

        public SectionHeader(int position, CharSequence title) {
            this.position = position;
            this.title = title;
        }
    }
}
