package capture

import android.graphics.Rect

/** Result of a capture: where the cropped face sits (x, y, bounds) and its mesh points in the crop. */
class CaptureFinishData(val x: Int, val y: Int, val bounds: Rect, val faceData: FloatArray?)
