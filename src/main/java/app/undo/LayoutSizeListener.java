/*
 * Records an item view's size into an UndoAdapter once, after the view's first global layout pass.
 */
package app.undo;

import android.view.View;
import android.view.ViewTreeObserver;

public final class LayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener
{

    public final View view;
    public final UndoAdapter adapter;
    public LayoutSizeListener (View view, UndoAdapter adapter) {
        this.view = view;
        this.adapter = adapter;
    }
    @Override
    public void onGlobalLayout() {
        // Unregistering first makes this run only once, so later size changes of the view are not
        // reported.
        this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        adapter.setWidth(view.getWidth());
        adapter.setHeight(view.getHeight());
    }
}
