/*
 * Manages a private app directory named patterns and copies raw resources into it as files. Both
 * copy methods stream the resource in 4096-byte chunks into a file of the given name, replacing
 * any existing content. They differ only in whether they return the file path or the directory
 * path. patternExists checks whether a copy is already present.
 */
package app.consent;

import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PatternFileStore {
   @NotNull
   public static final PatternFileStore INSTANCE = new PatternFileStore();

   // Private app directory holding the pattern files.
   @NotNull
   public final File getPatternDir(@NotNull Context context) {
      // getDir creates the directory when it is missing, so callers always receive an existing
      // folder.
      return context.getDir("patterns", Context.MODE_PRIVATE);
   }

   public final boolean patternExists(@NotNull Context context, @Nullable String fileName) {
      try {
         File patternDir = getPatternDir(context);
         // Any exception, such as the NullPointerException File raises for a null name, is
         // reported as false.
         return (new File(patternDir, fileName)).exists();
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   // Copies a raw resource into the pattern directory; returns the copied file's path.
   @Nullable
   public final String copyRawResourceToFile(@NotNull Context context, int res, @Nullable String fileName) {
      File patternDir = getPatternDir(context);
      File outFile = new File(patternDir, fileName);

      // try-with-resources closes both streams even on failure; an IOException returns null and
      // can leave a partly written file behind.
      try (InputStream inputStream = context.getResources().openRawResource(res);
           FileOutputStream outputStream = new FileOutputStream(outFile)) {
         byte[] buffer = new byte[4096];

         while(true) {
            int read = inputStream.read(buffer);
            // read returns -1 only at end of stream, and writing just the bytes read keeps a short
            // final chunk from adding stale buffer data.
            if (read == -1) {
               break;
            }

            outputStream.write(buffer, 0, read);
         }
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }

      return outFile.getAbsolutePath();
   }

   // Copies a raw resource into the pattern directory; returns the directory's path.
   @Nullable
   public final String copyRawResourceToDir(@NotNull Context context, int res, @Nullable String fileName) {
      File patternDir = getPatternDir(context);
      File outFile = new File(patternDir, fileName);

      try (InputStream inputStream = context.getResources().openRawResource(res);
           FileOutputStream outputStream = new FileOutputStream(outFile)) {
         byte[] buffer = new byte[4096];

         while(true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
               break;
            }

            outputStream.write(buffer, 0, read);
         }
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }

      // Because the directory is returned, callers must append fileName themselves to reach the
      // copied file.
      String p = patternDir.getAbsolutePath();
      return p;
   }
}
