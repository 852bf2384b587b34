package app.gallery3;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import il.l_2;
import il.m_2;

import wi.l0_2;

/*
    Passes taps and long presses on RecyclerView items to an OnItemClickListener.
 */
public final class ItemClickListener implements RecyclerView.OnItemTouchListener {
    @l_2
    public GestureDetector gestureDetector;
    @m_2
    public final ItemClickListener.OnItemClickListener listener;

    @l_2
    public final GestureDetector getGestureDetector() {
        return this.gestureDetector;
    }

    public final void setGestureDetector(@l_2 GestureDetector gestureDetector) {
        l0_2.p(gestureDetector, "<set-?>");
        this.gestureDetector = gestureDetector;
    }

    /**
     * The gesture detector reports back through this instance, and the recycler view is kept for
     * looking up items on a long press.
     */
    public ItemClickListener(@m_2 Context context, @l_2 RecyclerView rv, @m_2 ItemClickListener.OnItemClickListener onItemClickListener) {
        l0_2.p(rv, "recyclerView");
        this.listener = onItemClickListener;
        this.gestureDetector = new GestureDetector(context, new ItemClickListener.GestureListener(rv, this));
    }

    /**
     * Left empty: taps are handled while intercepting, and long presses come from the detector.
     */
    @Override
    public void onTouchEvent(@l_2 RecyclerView view, @l_2 MotionEvent motionEvent) {
        l0_2.p(view, "view");
        l0_2.p(motionEvent, "motionEvent");
    }

    /**
     * Returns true only for a tap over an item. The recycler view then sends the rest of that
     * gesture to onTouchEvent, which ignores it. Long presses are reported without intercepting.
     */
    @Override
    public boolean onInterceptTouchEvent(@l_2 RecyclerView view, @l_2 MotionEvent e) {
        l0_2.p(view, "view");
        l0_2.p(e, "e");
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuiting, the detector only sees events that land on an item while a
        // listener is set.
        if (child != null && this.listener != null && this.gestureDetector.onTouchEvent(e)) {
            this.listener.onItemClick(child, view.u0(child));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemClickListener {
        void onItemClick(@m_2 View view, int position);

        void onItemLongClick(@m_2 View view, int position);
    }

    private static final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final RecyclerView recyclerView;
        private final ItemClickListener owner;

        @Override
        public boolean onSingleTapUp(@l_2 MotionEvent e) {
            l0_2.p(e, "e");
            return true;
        }

        /**
         * Looks the item up again from the press position. Empty space or a null listener reports
         * nothing.
         */
        @Override
        public void onLongPress(@l_2 MotionEvent e) {
            l0_2.p(e, "e");
            View view = this.recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null && this.owner.listener != null) {
                this.owner.listener.onItemLongClick(view, this.recyclerView.u0(view));
            }

        }

        GestureListener(RecyclerView recyclerView, ItemClickListener owner) {
            this.recyclerView = recyclerView;
            this.owner = owner;
        }
    }
}
