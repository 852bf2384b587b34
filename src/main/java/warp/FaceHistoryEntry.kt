package warp

import android.graphics.PointF

/** One free-warp undo step: the face landmarks before a stroke. */
class FaceHistoryEntry {
    var points: ArrayList<PointF>? = null
}
