/*
 * Concrete BaseTemplateAdapter that lists PropTemplate entries. Each bound row loads an icon with
 * Glide, sets the template name and picks text colour and size from the template's kind. The row's
 * selected state follows the inherited selectedPosition. The model argument is only null-checked,
 * not stored. The item count comes straight from the list, and setItems swaps the list without
 * notifying, so callers must trigger a refresh.
 */
package app.gallery3;

import android.content.Context;
import android.graphics.Color;

import app.editor.MainViewModel;

import com.velvitia.face.follow.R;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/*
    adapter of Prop List
 */

public final class PropListAdapter extends BaseTemplateAdapter {
    @NotNull
    public List<PropTemplate> items;

    public PropListAdapter(@NotNull MainViewModel model, @NotNull Context mContext, int itemLayoutRes, int itemPaddingX, int itemPaddingY, @NotNull List<PropTemplate> mListPropTemplate) {
        super(mContext, itemLayoutRes, itemPaddingX, itemPaddingY);
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(mListPropTemplate, "mListPropTemplate");

        this.items = mListPropTemplate;
    }

    @NotNull
    public final List<PropTemplate> getItems() {
        return this.items;
    }

    @Override
    public void onBindViewHolder(@NotNull ItemViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Positions outside the list skip content binding, but the selected state is still applied
        // below.
        if (position >= 0 && position < this.items.size()) {
            PropTemplate ft = this.items.get(position);
            // Kinds -2 and -1 get their own list icons with dim grey text (alpha 140) at 12sp.
            // Kind 0 gets the transparent icon with near-opaque white text at 11sp. Any other kind
            // gets the transparent icon with the same white text at 20sp.
            if (ft.getKind() == -2) {
                com.bumptech.glide.Glide.with(holder.itemView.getContext()).load(R.drawable.icon_prop_custom_list).into(holder.getImageView());
                holder.getTextView().setTextColor(Color.argb(140, 180, 180, 180));
                holder.getTextView().setTextSize(12.0F);
            } else if (ft.getKind() == -1) {
                com.bumptech.glide.Glide.with(holder.itemView.getContext()).load(R.drawable.icon_prop_template_list).into(holder.getImageView());
                holder.getTextView().setTextColor(Color.argb(140, 180, 180, 180));
                holder.getTextView().setTextSize(12.0F);
            } else if (ft.getKind() == 0) {
                com.bumptech.glide.Glide.with(holder.itemView.getContext()).load(R.drawable.icon80_transparent).into(holder.getImageView());
                holder.getTextView().setTextColor(Color.argb(254, 254, 254, 254));
                holder.getTextView().setTextSize(11.0F);
            } else {
                com.bumptech.glide.Glide.with(holder.itemView.getContext()).load(R.drawable.icon80_transparent).into(holder.getImageView());
                holder.getTextView().setTextColor(Color.argb(254, 254, 254, 254));
                holder.getTextView().setTextSize(20.0F);
            }

            holder.getTextView().setText(this.items.get(position).getName());
        }

        // Every bind compares against selectedPosition, so rebinding after setSelectedPosition
        // both clears the old highlight and sets the new one.
        holder.itemView.setSelected(this.selectedPosition == position);
    }

    /**
     * The list is replaced without any notify call, so the shown rows stay stale until the caller
     * refreshes the adapter.
     */
    public final void setItems(@NotNull List<PropTemplate> items) {
        Intrinsics.checkNotNullParameter(items, "<set-?>");
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


}
