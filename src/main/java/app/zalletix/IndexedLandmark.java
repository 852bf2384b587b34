package app.zalletix;

import vf.b_2;

/**
 * index is the position in ZalleTix.getLandmarks(), the numbering the region tables use.
 */
public class IndexedLandmark {
    public final int index;
    public final b_2 landmark;

    public IndexedLandmark(int index, b_2 landmark) {
        this.index = index;
        this.landmark = landmark;
    }

    public int getIndex() {
        return this.index;
    }

    public b_2 getLandmark() {
        return this.landmark;
    }
}
