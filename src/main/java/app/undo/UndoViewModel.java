package app.undo;

import androidx.lifecycle.z1_2;

public final class UndoViewModel extends z1_2 {
    /**
     * Does nothing; the class adds no state to its base class.
     */
    public final void g() {
    }
}
