/*
 * Abstract RecyclerView adapter base that inflates every item from the layout resource given at
 * construction and wraps it in an ItemViewHolder with fixed X and Y padding. Subclasses supply
 * binding and item count. The fields are shared by all items. After a created item view has its
 * first layout pass, its width and height are written to itemWidth and itemHeight. Those fields
 * read 0 until some item has been laid out. selectedPosition marks one highlighted row, and
 * subclasses compare it while binding.
 */
package app.gallery3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseTemplateAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public Context context;

    public int itemWidth = 0;
    public int itemHeight = 0;
    public int itemLayoutRes;
    /**
     * -1 means nothing is selected, because it never equals a bound adapter position, which starts
     * at 0.
     */
    public int selectedPosition = -1;
    public int itemPaddingX;
    public int itemPaddingY;

    public BaseTemplateAdapter(Context context, int itemLayoutRes, int itemPaddingX, int itemPaddingY) {
        this.context = context;
        this.itemLayoutRes = itemLayoutRes;
        this.itemPaddingX = itemPaddingX;
        this.itemPaddingY = itemPaddingY;
    }
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(itemView, itemPaddingX, itemPaddingY);

        // remember the item size once it has been laid out
        ViewTreeObserver vto = itemView.getViewTreeObserver();
        // The observer can already be dead, and registering on a dead observer would throw, so the
        // listener is only added while it is alive.
        if(vto.isAlive()) {
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on its first call, so each created view
                            // reports its size once; a later view overwrites the shared fields
                            // with its own size.
                            itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            itemWidth = itemView.getWidth();
                            itemHeight = itemView.getHeight();
                        }
                    }
                    );
        }
        return itemViewHolder;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemHeight()   {  return itemHeight; }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Every row is rebound, so the previously selected row loses its highlight and the new one
        // gains it.
        notifyDataSetChanged();
    }
}
