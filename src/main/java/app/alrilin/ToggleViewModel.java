package app.alrilin;

import androidx.lifecycle.z1_2;

public final class ToggleViewModel extends z1_2 {
    public boolean enabled;

    public final boolean getEnabled() {
        return enabled;
    }

    /**
     * Only stores the flag and notifies nothing. Readers must call getEnabled.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
