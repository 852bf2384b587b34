/*
 * Carries the editing state for a background mask: the target rectangle, brush and block sizes,
 * and the chosen effect. It also defines the names of temporary mask files and a lookup from an
 * effect ordinal to a raw background resource. A new state has an empty rect, brush size 1, block
 * size 4 and the GRAY effect, and resetEffect switches to NORMAL. setRect, getOrigin and
 * getScaledSize all work on the same Rect instance, so anyone holding the result of getRect sees
 * each change.
 */
package com.velvitia.face.follow.ui.background;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.velvitia.face.follow.R;

public class BackgroundMaskState {

    public static final String MASK_BASE_FILE = "mask_tmp_base.pbm";
    public static final String MASK_CURRENT_FILE = "mask_tmp_cur.pgm";
    public static final String MASK_UNDO_PREFIX = "mask_tmp_undo_";
    public static final String MASK_UNDO_SUFFIX = ".pbm";
    public static final int FLAG_BIT0 = 1;
    public static final int FLAG_BIT1 = 2;
    public static final int FLAG_BIT2 = 4;

    public Rect rect;
    public int brushSize;
    public int blockSize;
    public BackgroundMaskState.EffectType effect;

    // Maps an effect ordinal to its background resource; anything else falls back to the first background.
    public static int getBackgroundResource(int index) {
        EffectType[] types = EffectType.values();
        // Example: ordinal 13 is BGS3 and maps to bgs_3. Ordinals 0 to 11 (up to BGS1) reach the
        // default, and -1 or 19 skip the switch; all of these give bgs_1.
        if (index >= 0 && types.length > index) {
            switch (types[index]) {
                case BGS2:
                    return R.raw.bgs_2;
                case BGS3:
                    return R.raw.bgs_3;
                case BGS4:
                    return R.raw.bgs_4;
                case BGS5:
                    return R.raw.bgs_5;
                case BGS6:
                    return R.raw.bgs_6;
                case BGS7:
                    return R.raw.bgs_7;
                case BGS8:
                    return R.raw.bgs_8;
                default:
                    return R.raw.bgs_1;
            }
        }
        return R.raw.bgs_1;
    }

    public static String getUndoTempFileName(int index) {
        // Example: index 2 gives mask_tmp_undo_2.pbm. Negative indices are not rejected, so -1
        // gives mask_tmp_undo_-1.pbm.
        return MASK_UNDO_PREFIX + String.valueOf(index) + MASK_UNDO_SUFFIX;
    }

    public PointF getOrigin() {
        return new PointF((float)this.rect.left, (float)this.rect.top);
    }

    public Rect getRect() {
        return this.rect;
    }

    public Point getScaledSize(float scale) {
        Rect rect = this.getRect();
        // Each side is scaled and then truncated toward zero. Example: a 101x50 rect at scale 0.5
        // gives 50x25.
        return new Point((int)((float)rect.width() * scale), (int)((float)rect.height() * scale));
    }

    public void resetEffect() {
        this.effect = EffectType.NORMAL;
    }

    // Bounds are given as {left, top, width, height}.
    public void setRect(int[] bounds) {
        // Width and height become right and bottom edges. Example: {10, 20, 30, 40} sets left 10,
        // top 20, right 40, bottom 60. The existing Rect is updated in place, and an array shorter
        // than four elements throws.
        this.rect.set(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3]);
    }

    public BackgroundMaskState() {
        this.rect = new Rect();
        this.brushSize = 1;
        this.blockSize = 4;
        this.effect = EffectType.GRAY;
    }

    public static enum EffectType {
        NORMAL,
        GRAY,
        BLUR,
        SEPIA,
        MOSAIC,
        EFFECT_START,
        EFFECT1,
        EFFECT2,
        EFFECT3,
        EFFECT4,
        BACKGROUND_START,
        BGS1,
        BGS2,
        BGS3,
        BGS4,
        BGS5,
        BGS6,
        BGS7,
        BGS8;

        public static BackgroundMaskState.EffectType[] allValues() {
            return new BackgroundMaskState.EffectType[]{NORMAL, GRAY, BLUR, SEPIA, MOSAIC, EFFECT_START, EFFECT1, EFFECT2, EFFECT3, EFFECT4, BACKGROUND_START, BGS1, BGS2, BGS3, BGS4, BGS5, BGS6, BGS7, BGS8};
        }
    }
}
