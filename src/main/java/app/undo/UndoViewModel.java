/*
 * Declares a ViewModel that holds no state and whose only method, g, has an empty body.
 */
package app.undo;

import androidx.lifecycle.ViewModel;

public final class UndoViewModel extends ViewModel {
    public final void g() {
    }
}
