/*
 * Static helpers that composite a decoded drawable resource onto a photo, or that only compute the
 * geometry for doing so. drawOverlay, drawConfetti and drawScaledOverlay each copy srcBitmap into
 * dstBitmap, draw the decoded resource over it through a Matrix and Paint, then recycle the
 * decoded bitmap, so dstBitmap must be mutable. drawCenterCrop draws in place instead, while
 * createCenterCropMatrix, computeCoverScale and computeFitSize only return geometry.
 */
package app.brush;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

public class BackgroundRenderer {
    public final static String TAG = " [BackgroundUtil ] ";

    /**
     * Stretches the overlay, per axis, to exactly cover srcBitmap and blends it at alpha level,
     * which Paint takes in 0 to 255. The translate centres the overlay and the scale about the
     * image centre stretches it: with an 800x600 source and a 400x400 overlay, the overlay moves
     * to (200,100) and scales by 2 and 1.5, so its left edge lands at 400 + (200 - 400) * 2 = 0.
     */
    public static void drawOverlay(Resources resources, Bitmap srcBitmap,
                                   Bitmap dstBitmap, int resId, int level, Rect faceBounds) {
        Bitmap overlayBitmap = BitmapFactory.decodeResource(resources, resId);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        matrix.postTranslate(srcBitmap.getWidth() / 2.0f - overlayBitmap.getWidth() / 2.0f,
                srcBitmap.getHeight() / 2.0f - overlayBitmap.getHeight() / 2.0f);

        matrix.postScale(srcBitmap.getWidth() / (float) overlayBitmap.getWidth(),
                srcBitmap.getHeight() / (float) overlayBitmap.getHeight(), srcBitmap.getWidth() / 2.0f,
                srcBitmap.getHeight() / 2.0f);

        paint.setAlpha(level);

        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, null);
        canvas.drawBitmap(overlayBitmap, matrix, paint);

        overlayBitmap.recycle();
    }

    public static void drawConfetti(Resources resources, Bitmap srcBitmap,
                                    Bitmap dstBitmap, int resId, int level, Rect faceBounds) {
        Bitmap oBitmap = BitmapFactory.decodeResource(resources, resId);

        Matrix paintMatrix = new Matrix();
        Canvas paintCanvas;
        // Piece count grows linearly with level: level 3 gives 60 pieces, and level 0 or less
        // draws none.
        int totnumber = 20 * level;
        paintCanvas = new Canvas(dstBitmap);
        paintCanvas.drawBitmap(srcBitmap, 0, 0, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        Random random = new Random();
        // The base scale makes the sprite's longer side 9% of the image's longer side: a 1000x800
        // image with a 100x50 sprite gives 1000 * 0.09 / 100 = 0.9.
        float setScale = ((Math.max(srcBitmap.getWidth(), srcBitmap.getHeight())) * 0.09f) / (Math.max(oBitmap.getWidth(), oBitmap.getHeight()));

        // color for random Tint
        String[] color = {"#ffb6b6", "#fffcb6", "#ff7979", "#fd79ff", "#ffeeac", "#ff5432"};

        for (int i = 0; i < totnumber; i++) {
            // Offsets run from minus the sprite size up to one pixel short of the image size, so
            // pieces can hang off any edge.
            int ranX = random.nextInt(srcBitmap.getWidth() + oBitmap.getWidth()) - oBitmap.getWidth();
            int ranY = random.nextInt(srcBitmap.getHeight() + oBitmap.getHeight()) - oBitmap.getHeight();

            // Each piece gets 1 to 2.6 times the base scale, so a base of 0.9 yields anything from
            // 0.9 up to 2.34.
            float tempsc = setScale + random.nextFloat() * 1.6f * setScale;
            String ranColor = color[random.nextInt(6)];
            int result = Color.parseColor(ranColor);

            // The shared matrix is reset for each piece; scaling and rotating about the sprite's
            // centre at its translated spot keep the piece where it was placed.
            paintMatrix.reset();
            paintMatrix.postTranslate(ranX, ranY);
            paintMatrix.postScale(tempsc, tempsc, oBitmap.getWidth() / 2 + ranX, oBitmap.getHeight() / 2 + ranY);
            paintMatrix.postRotate(random.nextInt(360), oBitmap.getWidth() / 2 + ranX, ranY + oBitmap.getHeight() / 2);

            // The lighting filter multiplies the sprite's colours by the chosen tint, and alpha is
            // picked from 70 to 159 so pieces stay translucent.
            paint.setColorFilter(new LightingColorFilter(result, 1));
            paint.setAlpha(70 + random.nextInt(90));

            paintCanvas.drawBitmap(oBitmap, paintMatrix, paint);

            String drawInfo = "Draw : " + ranX + ", " + ranY + ", scale : " + tempsc;
        }

        oBitmap.recycle();
    }

    /**
     * Draws resource into oBitmap in place, centred and scaled uniformly until it covers both
     * dimensions, so the excess is cut off. A 1080x1920 target with a 1000x1000 resource gives
     * max(1.08, 1.92) = 1.92, so the resource becomes 1920x1920 and loses 420 pixels on each side.
     */
    public static void drawCenterCrop(Bitmap oBitmap, Bitmap resource) {
        Matrix paintMatrix = new Matrix();
        float ratio;
        float ranX = oBitmap.getWidth() / 2f - resource.getWidth() / 2f;
        float ranY = oBitmap.getHeight() / 2f - resource.getHeight() / 2f;

        paintMatrix.reset();

        paintMatrix.postTranslate(ranX, ranY);

        //{Center-crop
        ratio = Math.max(oBitmap.getWidth() / (float) resource.getWidth(), oBitmap.getHeight() / (float) resource.getHeight());
        paintMatrix.postScale(ratio, ratio, oBitmap.getWidth() / 2f, oBitmap.getHeight() / 2f);
        //Center-crop}


        Canvas paintCanvas = new Canvas(oBitmap);
        paintCanvas.save();

        paintCanvas.concat(paintMatrix);

        paintCanvas.drawBitmap(resource, 0, 0, null);
        paintCanvas.restore();

    }


    public static void drawScaledOverlay(Resources resources, Bitmap srcBitmap,
                                         Bitmap dstBitmap, int resId, int level, Rect faceBounds) {
        Bitmap oBitmap = BitmapFactory.decodeResource(resources, resId);

        Matrix paintMatrix = new Matrix();
        Canvas paintCanvas;

        // The overlay's width becomes 2.3 times the larger of faceBounds.right and
        // faceBounds.bottom, and uniform scaling keeps its aspect.
        int length = Math.max(faceBounds.right, faceBounds.bottom);
        int faceSizeX = faceBounds.left + faceBounds.right / 2;
        int faceSizeY = faceBounds.top + faceBounds.bottom / 2; // Center X, Y

        float ratio = length * 2.3f / oBitmap.getWidth();

        paintMatrix.postTranslate(faceSizeX - oBitmap.getWidth() / 2, faceSizeY - oBitmap.getHeight() / 2);
        paintMatrix.postScale(ratio, ratio, faceSizeX, faceSizeY);


        paintCanvas = new Canvas(dstBitmap);
        paintCanvas.drawBitmap(srcBitmap, 0, 0, null);
        paintCanvas.concat(paintMatrix);

        // The higher the level, the less transparent the overlay
        int alpha = 255 - (5 - level) * 20;
        // Level 5 gives 255 and level 3 gives 215; any level above 5 is capped at 255.
        alpha = alpha <= 255 ? alpha : 255;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        paint.setAlpha(alpha);
        paintCanvas.drawBitmap(oBitmap, 0, 0, paint);

        oBitmap.recycle();
    }

    public static Matrix createCenterCropMatrix(Bitmap oBitmap, Bitmap resource) {
        Matrix paintMatrix = new Matrix();
        float ratio;
        float ranX = oBitmap.getWidth() / 2f - resource.getWidth() / 2f;
        float ranY = oBitmap.getHeight() / 2f - resource.getHeight() / 2f;

        paintMatrix.reset();

        paintMatrix.postTranslate(ranX, ranY);

        //{Center-crop
        ratio = computeCoverScale(oBitmap, resource);
        paintMatrix.postScale(ratio, ratio, oBitmap.getWidth() / 2f, oBitmap.getHeight() / 2f);
        //Center-crop}

        return paintMatrix;
    }

    /**
     * Grows one side of the image until its aspect matches the screen's, never shrinking either
     * side. On a 1080x1920 screen (aspect 0.5625), a 1000x1000 image gets height (int)(1000 /
     * 0.5625) = 1777, while a 1000x2000 image (aspect 0.5) gets width (int)(2000 * 0.5625) = 1125.
     */
    public static Point computeFitSize(int imageW, int imageH, int screenW, int screenH) {
        float imageAspect = (float) imageW / (float) imageH;
        float screenAspect = (float) screenW / (float) screenH;
        Point size = new Point();
        if (imageAspect < screenAspect) {
            size.x = (int) (imageH * screenAspect);
            size.y = imageH;
        } else {
            size.x = imageW;
            size.y = (int) (imageW / screenAspect);
        }
        return size;
    }

    /**
     * Smallest uniform scale at which resource covers dstBitmap in both dimensions.
     */
    public static float computeCoverScale(Bitmap dstBitmap, Bitmap resource) {
        return Math.max((float) dstBitmap.getWidth() / (float) resource.getWidth(), (float) dstBitmap.getHeight() / (float) resource.getHeight());
    }
}
