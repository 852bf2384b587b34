/*
 * An Android ViewModel holding one boolean flag, false until set, exposed through a getter and a
 * setter.
 */
package app.alrilin;

import androidx.lifecycle.ViewModel;

public final class ToggleViewModel extends ViewModel {
    public boolean enabled;

    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
