/*
 * Plugs into RecyclerView touch interception and forwards intercepted events to a GestureDetector.
 * Its listener returns true only on single-tap-up, and when that happens over a child view,
 * onItemClick receives the child and its adapter position and the event is consumed. Long presses
 * are reported by the gesture listener, which finds the child itself and calls the owner's
 * onItemLongClick. The detector and the click callback share one OnItemClickListener, which may be
 * null and then suppresses both.
 */
package app.gallery3;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/*
    Passes taps and long presses on RecyclerView items to an OnItemClickListener.
 */
public final class ItemClickListener implements RecyclerView.OnItemTouchListener {
    @NotNull
    public GestureDetector gestureDetector;
    @Nullable
    public final ItemClickListener.OnItemClickListener listener;

    @NotNull
    public final GestureDetector getGestureDetector() {
        return this.gestureDetector;
    }

    public final void setGestureDetector(@NotNull GestureDetector gestureDetector) {
        Intrinsics.checkNotNullParameter(gestureDetector, "<set-?>");
        this.gestureDetector = gestureDetector;
    }

    public ItemClickListener(@Nullable Context context, @NotNull RecyclerView rv, @Nullable ItemClickListener.OnItemClickListener onItemClickListener) {
        Intrinsics.checkNotNullParameter(rv, "recyclerView");
        this.listener = onItemClickListener;
        // The gesture listener receives this instance so it can read the listener field when a
        // long press fires.
        this.gestureDetector = new GestureDetector(context, new ItemClickListener.GestureListener(rv, this));
    }

    @Override
    public void onTouchEvent(@NotNull RecyclerView view, @NotNull MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(motionEvent, "motionEvent");
    }

    @Override
    public boolean onInterceptTouchEvent(@NotNull RecyclerView view, @NotNull MotionEvent e) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(e, "e");
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The detector is called last in the chain. It therefore only sees events that land on a
        // child while a listener is set, and it returns true for tap-up, which triggers the click.
        // Returning true sends the rest of the gesture to onTouchEvent, which does nothing.
        if (child != null && this.listener != null && this.gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) when the child has
            // no current adapter position, so receivers should check for it.
            this.listener.onItemClick(child, view.getChildAdapterPosition(child));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemClickListener {
        void onItemClick(@Nullable View view, int position);

        void onItemLongClick(@Nullable View view, int position);
    }

    private static final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final RecyclerView recyclerView;
        private final ItemClickListener owner;

        @Override
        public boolean onSingleTapUp(@NotNull MotionEvent e) {
            Intrinsics.checkNotNullParameter(e, "e");
            // This true is what makes onInterceptTouchEvent report a click.
            return true;
        }

        @Override
        public void onLongPress(@NotNull MotionEvent e) {
            Intrinsics.checkNotNullParameter(e, "e");
            // The gesture callback only gets the event, so it looks up the child under the press
            // point again.
            View view = this.recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null && this.owner.listener != null) {
                this.owner.listener.onItemLongClick(view, this.recyclerView.getChildAdapterPosition(view));
            }

        }

        GestureListener(RecyclerView recyclerView, ItemClickListener owner) {
            this.recyclerView = recyclerView;
            this.owner = owner;
        }
    }
}
