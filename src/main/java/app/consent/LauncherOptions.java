package app.consent;

/** Options handed to ConsentLauncher, which reads none of them. */
public final class LauncherOptions {
}
