package app.zalletix;

import com.google.mlkit.vision.common.PointF3D;

/**
 * index is the position in ZalleTix.getLandmarks(), the numbering the region tables use.
 */
public class IndexedLandmark {
    public final int index;
    public final PointF3D landmark;

    public IndexedLandmark(int index, PointF3D landmark) {
        this.index = index;
        this.landmark = landmark;
    }

    public int getIndex() {
        return this.index;
    }

    public PointF3D getLandmark() {
        return this.landmark;
    }
}
