package app.consent;

import android.content.Context;

/**
 * Keeps no fields, so instances carry no state between uses.
 */
public final class ConsentLauncher {
   // Accepts its arguments without using them.
   public ConsentLauncher(Context context, LauncherOptions options) {
   }
}
