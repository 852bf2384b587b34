/*
 * Binds a list of background entries, each with a title, an icon resource and an id, into the
 * views of an item layout handed to the base template adapter. onBindViewHolder loads each entry's
 * icon with Glide, using a transparent drawable when the icon id is not positive. It marks the row
 * selected when its position equals the base class's selectedPosition. findPositionById and
 * getItem translate between ids and positions, returning -1 or null for unknown values instead of
 * throwing.
 */
package com.velvitia.face.follow.ui.background;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.velvitia.face.follow.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import app.gallery3.BaseTemplateAdapter;
import app.gallery3.ItemViewHolder;

public final class BackgroundAdapter extends BaseTemplateAdapter {

    @NotNull
    public final List<BackgroundAdapter.BackgroundItem> items;

    /**
     * Linear scan that returns the first matching position, so with duplicate ids the earliest
     * wins. Example: ids [7, 3, 3] and id 3 give 1. An empty list or no match gives -1.
     */
    public int findPositionById(int id) {
        if (this.items.isEmpty()) {
            return -1;
        }
        int size = this.items.size();
        for (int position = 0; position < size; position++) {
            if (this.items.get(position).getId() == id) {
                return position;
            }
        }
        return -1;
    }

    @Nullable
    public BackgroundAdapter.BackgroundItem getItem(int position) {
        if (!this.items.isEmpty() && position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NotNull ItemViewHolder holder, int position) {
        TextView textView = holder.getTextView();
        ImageView imageView = holder.getImageView();
        boolean bindItem = true;
        // Out-of-range positions leave the text and image untouched but still update the selected
        // state below.
        if (position >= this.items.size() || position < 0) {
            bindItem = false;
        }

        if (bindItem) {
            BackgroundItem item = this.items.get(position);
            // Resource ids of 0 or less mean no icon, so the placeholder is loaded instead. This
            // also replaces any image left behind in a recycled view.
            if (item.getIconRes() > 0) {
                ((RequestBuilder) Glide.with(holder.itemView.getContext()).load(item.getIconRes())).into(imageView);
            } else {
                ((RequestBuilder) Glide.with(holder.itemView.getContext()).load(R.drawable.icon80_transparent)).into(imageView);
            }

            textView.setText(item.getTitle());
        }

        // Runs for every position, so a recycled view never keeps a stale selected flag.
        holder.itemView.setSelected(this.selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public BackgroundAdapter(@Nullable Context context, int layoutId, int textViewId, int imageViewId,
            @NotNull List<BackgroundItem> items) {
        // The base constructor takes the image view id before the text view id, the reverse of
        // this constructor's parameter order.
        super(context, layoutId, imageViewId, textViewId);
        // The list is stored by reference, not copied, and getItemCount reads its current size.
        this.items = items;
    }

    public static final class BackgroundItem {
        @NotNull
        public final String title;
        public final int iconRes;
        public final int id;

        public final int getId() {
            return this.id;
        }

        public final int getIconRes() {
            return this.iconRes;
        }

        @NotNull
        public final String getTitle() {
            return this.title;
        }

        public BackgroundItem(@NotNull String title, int iconRes, int id) {
            this.title = title;
            this.iconRes = iconRes;
            this.id = id;
        }
    }
}
