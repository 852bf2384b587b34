package app.consent;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/** Turns a file, document or content Uri into a file system path, or null when it has none. */
public final class UriPathResolver {
    public static final UriPathResolver instance = new UriPathResolver();

    public String resolvePath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    return "primary".equalsIgnoreCase(id[0]) && id.length > 1
                            ? Environment.getExternalStorageDirectory() + "/" + id[1] : null;
                case "com.android.providers.downloads.documents":
                    if (id.length > 1 && "raw".equals(id[0])) return id[1];
                    try {
                        return queryData(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(id[0])), null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "com.android.providers.media.documents":
                    Uri base = "video".equals(id[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : "audio".equals(id[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    return id.length > 1 ? queryData(context, base, "_id=?", new String[]{id[1]}) : null;
                default:
                    return null;
            }
        }
        return "content".equalsIgnoreCase(uri.getScheme()) ? queryData(context, uri, null, null) : null;
    }

    private String queryData(Context context, Uri uri, String selection, String[] args) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null)) {
            if (c != null && c.moveToFirst()) return c.getString(c.getColumnIndexOrThrow("_data"));
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
