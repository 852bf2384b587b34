/*
 * Derives a display name for a Uri and a shortened prefix of that name. For content URIs,
 * getFileName reads the _display_name column of the provider's first row. For other schemes, or
 * when that yields null, it takes the text after the last slash of the path. getFileNamePrefix
 * cuts that name at its first dot and caps its length.
 */
package app.consent;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public final class UriUtil {
   public static final UriUtil INSTANCE = new UriUtil();
   public static final String TAG;

   public final String getFileName(Uri uri, ContentResolver contentResolver) {
      String scheme = uri.getScheme();
      Cursor cursor = null;
      String fileName = null;
      if ("content".equals(scheme)) {
         try {
            cursor = contentResolver.query(uri, (String[])null, (String)null, (String[])null, (String)null);
            if (cursor == null) {
               // A null cursor returns an empty name instead of using the path fallback.
               return "";
            }

            if (cursor.moveToFirst()) {
               fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
            }
         } catch (Throwable e) {
            if (cursor != null) {
               cursor.close();
            }

            // A file the provider cannot open has no name at all.
            if (e instanceof FileNotFoundException) {
               return null;
            }

            // Any other failure propagates after the cursor is closed.
            throw e;
         }

         cursor.close();
      }

      if (fileName == null) {
         // "/a/b/photo.jpg" gives "photo.jpg". A path with no slash gives lastIndexOf -1, so the
         // whole path is kept.
         fileName = uri.getPath();
         int slashIndex = fileName.lastIndexOf('/');
         fileName = fileName.substring(slashIndex + 1);
      }

      return fileName;
   }

   public final String getFileNamePrefix(Uri uri, ContentResolver contentResolver, int maxNameLength) {
      String fileName = this.getFileName(uri, contentResolver);
      if (fileName == null) {
         return null;
      }

      if (fileName.length() == 0) {
         return "";
      }

      // maxNameLength must be non-negative. "archive.tar.gz" with 4 gives "arch", and ".hidden"
      // gives "".
      List parts = Arrays.asList(fileName.split("\\.", -1));
      if (parts.isEmpty()) {
         return fileName.substring(0, Math.min(fileName.length(), maxNameLength));
      }

      return ((String)parts.get(0)).substring(0, Math.min(((String)parts.get(0)).length(), maxNameLength));
   }

   public final String getTag() {
      return TAG;
   }

   static {
      TAG = " [ UriUtil ] ";
   }
}
