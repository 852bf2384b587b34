package app.consent;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.util.List;

import kj.s_2;

public final class UriUtil {
   public static final UriUtil INSTANCE = new UriUtil();
   public static final String TAG;

   public final String getFileName(Uri uri, ContentResolver contentResolver) {
      String scheme = uri.getScheme();
      Cursor cursor = null;
      String fileName = null;
      // Only this branch queries the resolver. In every other case the name comes from the path.
      if (s_2.M1(scheme, "content", false, 2, null)) {
         try {
            cursor = contentResolver.query(uri, (String[])null, (String)null, (String[])null, (String)null);
            if (cursor == null) {
               // A null cursor yields "", not null, so callers see an empty name rather than an
               // unopenable file.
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

            // The cursor is already closed here, and any failure other than FileNotFoundException
            // propagates.
            throw e;
         }

         cursor.close();
      }

      if (fileName == null) {
         // Keeps only what follows slashIndex. For "/a/b.txt" this gives "b.txt".
         fileName = uri.getPath();
         int slashIndex = s_2.F3(fileName, '/', 0, false, 6, null);
         fileName = fileName.substring(slashIndex + 1);
      }

      return fileName;
   }

   /**
    * A null name stays null and "" stays "". Otherwise the first element of parts is cut to
    * maxNameLength, which must not be negative or substring throws.
    */
   public final String getFileNamePrefix(Uri uri, ContentResolver contentResolver, int maxNameLength) {
      String fileName = this.getFileName(uri, contentResolver);
      if (fileName == null) {
         return null;
      }

      if (fileName.length() == 0) {
         return "";
      }

      List parts = s_2.U4(fileName, new String[]{"."}, false, 0, 6, null);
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
