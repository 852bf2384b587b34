package com.velvitia.face.follow.ui.background;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.velvitia.face.follow.R;

import il.l_2;
import il.m_2;

import java.util.List;

import app.gallery3.BaseTemplateAdapter;
import app.gallery3.ItemViewHolder;

public final class BackgroundAdapter extends BaseTemplateAdapter {

    @l_2
    public final List<BackgroundAdapter.BackgroundItem> items;

    /**
     * Linear scan. With duplicate ids the first position wins, and -1 means no item has this id.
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

    /**
     * Returns null instead of throwing for an empty list or for a position outside 0..size-1.
     */
    @m_2
    public BackgroundAdapter.BackgroundItem getItem(int position) {
        if (!this.items.isEmpty() && position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public void F(@l_2 ItemViewHolder holder, int position) {
        TextView textView = holder.getTextView();
        ImageView imageView = holder.getImageView();
        boolean bindItem = true;
        if (position >= this.items.size() && position < 0) {
            bindItem = false;
        }

        if (bindItem) {
            BackgroundItem item = this.items.get(position);
            // A non-positive icon resource loads the transparent placeholder, so a recycled view
            // never keeps the previous item's icon.
            if (item.getIconRes() > 0) {
                ((RequestBuilder) Glide.with(holder.a.getContext()).load(item.getIconRes()).k()).into(imageView);
            } else {
                ((RequestBuilder) Glide.with(holder.a.getContext()).load(R.drawable.icon80_transparent).k()).into(imageView);
            }

            textView.setText(item.getTitle());
        }

        // Set on every bind, so a recycled holder loses a stale highlight.
        holder.a.setSelected(this.selectedPosition == position);
    }

    @Override
    public int o() {
        return this.items.size();
    }

    /**
     * The list is kept as passed, not copied, so later changes by the caller show up in the
     * adapter.
     */
    public BackgroundAdapter(@m_2 Context context, int layoutId, int textViewId, int imageViewId,
            @l_2 List<BackgroundItem> items) {
        super(context, layoutId, textViewId, imageViewId);
        this.items = items;
    }

    /**
     * Immutable row data. An iconRes of 0 or less means no icon.
     */
    public static final class BackgroundItem {
        @l_2
        public final String title;
        public final int iconRes;
        public final int id;

        public final int getId() {
            return this.id;
        }

        public final int getIconRes() {
            return this.iconRes;
        }

        @l_2
        public final String getTitle() {
            return this.title;
        }

        public BackgroundItem(@l_2 String title, int iconRes, int id) {
            this.title = title;
            this.iconRes = iconRes;
            this.id = id;
        }
    }
}
