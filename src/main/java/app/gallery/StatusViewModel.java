/*
 * Keeps two flags, loading and empty, in a ViewModel so they survive configuration changes; the
 * getters and setters store them without checks.
 */
package app.gallery;

import androidx.lifecycle.ViewModel;

public final class StatusViewModel extends ViewModel {
    public boolean loading;
    public boolean empty;

    public final boolean getLoading() {
        return this.loading;
    }

    public final boolean getEmpty() {
        return this.empty;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final void setEmpty(boolean empty) {
        this.empty = empty;
    }
}
