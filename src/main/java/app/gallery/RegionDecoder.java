/*
 * Crops a region from an image file and returns it as a Bitmap, scaled down by a power of two. The
 * input rect is given in coordinates of a displayed image of size base_width by base_height, shown
 * upright after EXIF rotation. The rect is scaled to the file's pixel size, rotated back into the
 * stored orientation and clamped to the image. It is then decoded with BitmapRegionDecoder, and
 * the crop is rotated again.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.velvitia.face.follow.util.AppSettings;
import com.velvitia.face.follow.util.BitmapUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

import androidx.exifinterface.media.ExifInterface;

public final class RegionDecoder {
    public static final RegionDecoder instance = new RegionDecoder();
    public static final String TAG = AppSettings.INSTANCE.buildTag(RegionDecoder.class);

    public final String getTag() {
        return TAG;
    }

    /**
     * Scales the caller's rect in place; smallest_side is a lower bound for the longer side after
     * subsampling. Returns null for a null file name or when reading the file fails.
     */
    public final Bitmap decodeRegion(String fileName, int base_width, int base_height, Rect rect, int smallest_side) {
        Bitmap croppedImage = null;
        BitmapRegionDecoder brd = null;

        if(fileName == null) {
            return null;
        }
        try {
            Rect exif_rect = rect;
            ExifInterface exif = new ExifInterface(fileName);
            int exifRotation = 0;
            brd = BitmapRegionDecoder.newInstance(fileName, false);
            int width = brd.getWidth();
            int height = brd.getHeight();
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three plain rotations are handled; any other orientation value, including
            // flips, gets no rotation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    exifRotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    exifRotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    exifRotation = 270;
                    break;
                default:
                    // No need for any rotation.
                    break;
            }
            float ratio;
            // The stored width matches the displayed width unless the image is turned a quarter
            // turn, when it matches the displayed height; e.g. a 4000x3000 file with rotation 90
            // shown at 750x1000 gives 4000 / 1000 = 4.
            if (exifRotation != 90 && exifRotation != 270) {
                ratio = (float) width / base_width;
                new StringBuilder().append("ratio : ").append(ratio).append(", width : ").append(width)
                        .append(", base_width : ").append(base_width);
            } else {
                ratio = (float) width / base_height;
                new StringBuilder().append("ratio : ").append(ratio).append(", width : ").append(width)
                        .append(", base_height : ").append(base_height);
            }
            new StringBuilder().append("exifRotation : ").append(exifRotation);

            new StringBuilder().append("decode org rect :").append(rect.left).append(",").append(rect.top)
                    .append(",").append(rect.right).append(",").append(rect.bottom);
            rect.left = (int) (rect.left * ratio);
            rect.top = (int) (rect.top * ratio);
            rect.right = (int) (rect.right * ratio);
            rect.bottom = (int) (rect.bottom * ratio);
            new StringBuilder().append("decode mod rect :").append(rect.left).append(",").append(rect.top)
                    .append(",").append(rect.right).append(",").append(rect.bottom);

            if (exifRotation != 0) {
                // Here, we rotate the rect with given rotation
                // to identify based on the original image.
                Matrix matrix = new Matrix();
                // Rotating by minus the EXIF angle about the origin undoes the display rotation
                // but leaves the rect at negative coordinates. Shifting each negative axis by the
                // stored width or height moves it back, e.g. (100,200,500,600) at 90 becomes
                // (200,-500,600,-100), then (200,2500,600,2900) for a 3000-high file.
                matrix.setRotate(-(float) exifRotation);
                RectF rotated = new RectF();
                matrix.mapRect(rotated, new RectF(rect));
                rotated.offset(rotated.left < 0 ? width : 0f,
                        rotated.top < 0 ? height : 0f);
                exif_rect = new Rect((int) rotated.left, (int) rotated.top, (int) rotated.right, (int) rotated.bottom);
            }
            // Clamping keeps the rect passed to decodeRegion inside the image, with right and
            // bottom limited to width-1 and height-1.
            if(exif_rect.left < 0) exif_rect.left = 0;
            if(exif_rect.top < 0) exif_rect.top = 0;

            if(exif_rect.right >= width) exif_rect.right = width - 1;

            if(exif_rect.bottom >= height) exif_rect.bottom = height - 1;
            new StringBuilder().append("decode final rect :").append(exif_rect.left).append(",").append(exif_rect.top)
                    .append(",").append(exif_rect.right).append(",").append(exif_rect.bottom);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Halves the longer crop side while the half still reaches smallest_side, doubling the
            // sample size each time; e.g. 2000 with smallest_side 300 stops at 500, giving 4.
            int minSide = Math.max(exif_rect.width(), exif_rect.height());
            int sampleSize = 1;
            while (minSide/2 >= smallest_side) {
                minSide /= 2;
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            new StringBuilder().append("inSampleSize : ").append(sampleSize);
            try {
                croppedImage = brd.decodeRegion(exif_rect, options);
            } catch (IllegalArgumentException e) {
                // Rethrown with the final rect and the image size, to show which crop failed.
                throw new IllegalArgumentException("Rectangle " + exif_rect + " is outside of the image ("
                        + width + "," + height + ",)", e);
            }
            // Passes the crop and the EXIF angle to BitmapUtil.rotateBitmap, whose result is
            // returned.
            croppedImage = BitmapUtil.INSTANCE.rotateBitmap(croppedImage, exifRotation);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Frees the decoder on every path, including when the exception above is rethrown.
            if (brd != null) {
                brd.recycle();
            }
        }

        if (croppedImage != null) {
            new StringBuilder().append("croppedImage w/h : ").append(croppedImage.getWidth()).append(", ")
                    .append(croppedImage.getHeight());
        }
        return croppedImage;
    }
}
