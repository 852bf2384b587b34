package app.gallery3;

import android.content.Context;
import android.graphics.Color;

import app.editor.MainViewModel;

import com.velvitia.face.follow.R;

import il.l_2;

import java.util.List;

import wi.l0_2;

/*
    adapter of Prop List
 */

public final class PropListAdapter extends BaseTemplateAdapter {
    /**
     * Held by reference. setItems swaps it without notifying, so the caller must refresh the
     * adapter itself.
     */
    @l_2
    public List<PropTemplate> items;

    public PropListAdapter(@l_2 MainViewModel model, @l_2 Context mContext, int itemLayoutRes, int itemPaddingX, int itemPaddingY, @l_2 List<PropTemplate> mListPropTemplate) {
        super(mContext, itemLayoutRes, itemPaddingX, itemPaddingY);
        l0_2.p(model, "model");
        l0_2.p(mContext, "mContext");
        l0_2.p(mListPropTemplate, "mListPropTemplate");

        this.items = mListPropTemplate;
    }

    @l_2
    public final List<PropTemplate> getItems() {
        return this.items;
    }

    @Override
    public void onBindViewHolder(@l_2 ItemViewHolder holder, int position) {
        l0_2.p(holder, "holder");
        // Out-of-range positions keep the previous image and text but still get their selected
        // state updated below.
        if (position >= 0 && position < this.items.size()) {
            PropTemplate ft = this.items.get(position);
            // Kinds -2 and -1 show a list icon with dim grey 12sp text. Kind 0 and every other
            // kind show a transparent icon with near-white text, at 11sp for 0 and 20sp otherwise.
            if (ft.getKind() == -2) {
                com.bumptech.glide.c_2.E(holder.itemView.getContext()).o(R.drawable.icon_prop_custom_list).J1(holder.getImageView());
                holder.getTextView().setTextColor(Color.argb(140, 180, 180, 180));
                holder.getTextView().setTextSize(12.0F);
            } else if (ft.getKind() == -1) {
                com.bumptech.glide.c_2.E(holder.itemView.getContext()).o(R.drawable.icon_prop_template_list).J1(holder.getImageView());
                holder.getTextView().setTextColor(Color.argb(140, 180, 180, 180));
                holder.getTextView().setTextSize(12.0F);
            } else if (ft.getKind() == 0) {
                com.bumptech.glide.c_2.E(holder.itemView.getContext()).o(R.drawable.icon80_transparent).J1(holder.getImageView());
                holder.getTextView().setTextColor(Color.argb(254, 254, 254, 254));
                holder.getTextView().setTextSize(11.0F);
            } else {
                com.bumptech.glide.c_2.E(holder.itemView.getContext()).o(R.drawable.icon80_transparent).J1(holder.getImageView());
                holder.getTextView().setTextColor(Color.argb(254, 254, 254, 254));
                holder.getTextView().setTextSize(20.0F);
            }

            holder.getTextView().setText(this.items.get(position).getName());
        }

        // Set on every bind so a recycled view drops a stale selected state.
        holder.itemView.setSelected(this.selectedPosition == position);
    }

    public final void setItems(@l_2 List<PropTemplate> items) {
        l0_2.p(items, "<set-?>");
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


}
