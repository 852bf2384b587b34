/*
 * Shows the undo history in a RecyclerView: each row gets a circular thumbnail loaded with Glide
 * and a caption made of the entry's title and how long ago it was saved. Rows are inflated from
 * list_item_undo and wrapped in ItemViewHolder with the ids of their image and text views. Each
 * new row registers a LayoutSizeListener that copies the row's measured size into this adapter
 * once. The list passed to the constructor is kept by reference and read live by getItemCount and
 * onBindViewHolder.
 */
package app.undo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.velvitia.face.follow.R;
import com.velvitia.face.follow.util.AppSettings;

import app.editor.MainViewModel;
import app.gallery3.ItemViewHolder;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UndoAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    /**
     * Shared by all rows: each row's LayoutSizeListener overwrites both values with its own size,
     * so they hold the size of whichever row was laid out last, and both stay 0 until then.
     */
    public int width;
    public int height;
    /**
     * Compared with the bound position to set each row's selected state; it defaults to 0, so the
     * first row starts selected, and changing it redraws nothing until rows are rebound.
     */
    public int selectedPosition;

    public final Context context;
    public final ArrayList<MainViewModel.UndoEntry> listUndo;
    /**
     * Static, so one value is shared by every instance; reassigning it through setTag or Companion
     * changes it for all of them.
     */
    public static String tag = AppSettings.INSTANCE.buildTag(UndoAdapter.class);

    public static final Companion Companion = new Companion(null);

    public static final String getTag() {
        return tag;
    }

    public static final void setTag(String tag) {
        UndoAdapter.tag = tag;
    }

    public final int getSelectedPosition() {
        return selectedPosition;
    }

    public final void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    /**
     * Intrinsics rejects a null context or list.
     */
    public UndoAdapter(@NotNull Context context, @NotNull ArrayList<MainViewModel.UndoEntry> listUndo) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listUndo, "listUndo");
        this.context = context;
        this.listUndo = listUndo;
    }

    @NotNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.list_item_undo, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        ItemViewHolder itemViewHolder = new ItemViewHolder(view, R.id.undo_list_iv, R.id.undo_list_tv);
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // Adding a listener to an observer that is no longer alive throws, hence the check; in
        // that case this row never reports its size.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutSizeListener(view,this));
        }
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(@NotNull ItemViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // A position past the end of the list returns early, since listUndo.get would otherwise
        // throw.
        if(position >= this.getItemCount()) {
            return;
        }

        holder.itemView.setSelected(this.selectedPosition == position);

        Object o = listUndo.get(position);
        Intrinsics.checkNotNullExpressionValue(o, "listUndo[position]");
        // The entry's file name becomes the Glide signature, which is part of the cache key: a new
        // name makes Glide load the thumbnail again, while an unchanged name can reuse the cached
        // circular image.
        MainViewModel.UndoEntry undoItem = (MainViewModel.UndoEntry)o;

        ((RequestBuilder)((RequestBuilder)Glide.with(holder.itemView.getContext()).load(undoItem.getAbsoluteThumbPath()).signature(new ObjectKey(undoItem.getFileName()))).circleCrop()).into(holder.getImageView());
        // Units for the caption, picked by unitIndex: 0 seconds, 1 minutes, 2 hours, 3 days.
        String[] elapsedUnit = {"s","m", "h","d"};
        // Whole seconds since the entry's timestamp, which is read as epoch milliseconds like
        // currentTimeMillis; integer division drops the remainder.
        long elapsedTime = (System.currentTimeMillis() - undoItem.getTimestamp())/1000;
        int unitIndex = 0;
        // Thresholds are strict and each division truncates: 60 s shows "60s ago", 90 s becomes 1
        // and "1m ago", 3600 s shows "60m ago", and 100000 s becomes 1 and "1d ago".
        if (elapsedTime > 24*3600) {
            elapsedTime /= 24*3600;
            unitIndex = 3;
        } else if (elapsedTime > 3600) {
            elapsedTime /= 3600;
            unitIndex = 2;
        } else if (elapsedTime > 60) {
            elapsedTime /= 60;
            unitIndex = 1;
        }
        // The caption spans two lines, for example the title, a line break, then "5m ago".
        holder.getTextView().setText(undoItem.getTitleName() +"\n"+ elapsedTime + elapsedUnit[unitIndex] + " ago");
    }

    @Override
    public int getItemCount() {
      return listUndo.size();
    }

    /**
     * Static accessors in the shape of a Kotlin companion object; its setTag rejects null through
     * Intrinsics, whereas UndoAdapter.setTag itself accepts any value.
     */
    public static final class Companion {
        public Companion() {
        }

        public final String getTag() {
            return UndoAdapter.getTag();
        }

        public final void setTag(@NotNull String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            UndoAdapter.setTag(str);
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the no-argument one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
