/*
 * Reads images that other apps hand over through intents, and starts other activities.
 * getSharedImagePath and getSharedImageUri branch the same way on the intent's action and an
 * image/ MIME type. A single send takes the EXTRA_STREAM Uri, a view takes the intent's data, and
 * a multiple send takes the first Uri of the EXTRA_STREAM list. The path variant then passes that
 * Uri, with the context, to UriPathResolver. The other methods either launch view intents, showing
 * a short toast when nothing can handle them, or start ProcessActivity with image details as
 * extras. The shared instance holds no state.
 */
package app.consent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.velvitia.face.follow.ProcessActivity;
import com.velvitia.face.follow.util.AppSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Objects;

/**
 * IntentHelper is a class that provides helper methods for working with Intents.
 */
public final class IntentHelper {

    public static final @NotNull String tag = AppSettings.INSTANCE.buildTag(IntentHelper.class);
    public static final @NotNull IntentHelper instance = new IntentHelper();


    /**
     * Returns null for a null intent, a non-image type, a missing Uri, an empty list or any other
     * action. Context is checked only once a Uri is found. Example: a multiple send of three image
     * Uris resolves only the first one.
     */
    @Nullable
    public String getSharedImagePath(@Nullable Intent intent, @Nullable Context context) {
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();
        String type = intent.getType();

        // Each branch needs a non-null type starting with image/. A non-image type under a
        // matching action skips the other branches and reaches the final null return.
        if ((Intent.ACTION_SEND == action) && type != null) {
            if (type.startsWith("image/")) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri == null) {
                    return null;
                }

                // Throws NullPointerException here if a Uri was found but no context was passed.
                Objects.requireNonNull(context);
                String resultString = UriPathResolver.instance.resolvePath(context, uri);
                String authority = uri.getAuthority();

                // Debug messages are built but never logged.
                new StringBuilder().append("==getAuthority : ").append(authority);
                new StringBuilder().append("->IntenUtil uri : ").append(uri).append(", resultString : ")
                        .append(resultString);
                return resultString;
            }
        } else if ((Intent.ACTION_VIEW == action) && type != null) {
            if (type.startsWith("image/")) {
                Uri uri = intent.getData();
                if (uri == null) {
                    return null;
                }

                Objects.requireNonNull(context);
                return UriPathResolver.instance.resolvePath(context, uri);
            }
        } else if ((Intent.ACTION_SEND_MULTIPLE == action) && type != null) {
            if (type.startsWith("image/")) {
                List<Uri> imageList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // A null list and an empty list both fall through to the final null return.
                if (!(imageList == null) && !(imageList.size() == 0)) {
                    Objects.requireNonNull(context);
                    String resultString = UriPathResolver.instance.resolvePath(context, imageList.get(0));
                    return resultString;
                }
            }
        }

        return null;
    }

    /**
     * Uses the same branches as getSharedImagePath but returns the raw Uri without resolving it,
     * so the context is never read.
     */
    @Nullable
    public Uri getSharedImageUri(@Nullable Intent intent, @Nullable Context context) {
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();
        String type = intent.getType();

        if ((Intent.ACTION_SEND == action) && type != null) {
            if (type.startsWith("image/")) {
                return intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        } else if ((Intent.ACTION_VIEW == action) && type != null) {
            if (type.startsWith("image/")) {
                return intent.getData();
            }
        } else if ((Intent.ACTION_SEND_MULTIPLE == action) && type != null) {
            if (type.startsWith("image/")) {
                List<Uri> imageList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (!(imageList == null) && !(imageList.size() == 0)) {
                    return imageList.get(0);
                }
            }
        }

        return null;
    }

    /**
     * If no installed app handles the view intent, the ActivityNotFoundException becomes a short
     * toast instead of reaching the caller.
     */
    public void openUrl(@NotNull Activity activity, @Nullable String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getBaseContext(),
                    "Client is not installed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void openInPlayStore(@NotNull Activity activity, @NotNull String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Restricting the intent to the Play Store package makes startActivity throw when that
            // app is absent, rather than letting another handler open the url.
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getBaseContext(),
                    "Not installed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The intent is built with context but started from activity. Its extras sit under the keys
     * uri, data_array, width, height and extra_array, so any reader must use those exact names.
     */
    public void startProcessActivity(@NotNull Context context, @NotNull Activity activity, @NotNull Uri uri, @NotNull String data_array, int width, int height, @NotNull String extra_array) {
        Intent intent = new Intent(context, ProcessActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("data_array", data_array);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("extra_array", extra_array);
        activity.startActivity(intent);
    }
}
