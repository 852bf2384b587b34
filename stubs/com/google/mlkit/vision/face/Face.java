// Stand-in for ML Kit face detection (not served): a face found by SkinFaceDetector.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import java.util.List;

public class Face {
    private final Rect boundingBox;
    private final List<FaceContour> contours;

    Face(Rect boundingBox, List<FaceContour> contours) {
        this.boundingBox = boundingBox;
        this.contours = contours;
    }

    public Rect getBoundingBox() { return boundingBox; }

    public List<FaceContour> getAllContours() { return contours; }

    /** Null when the contour was not detected (contours are only made with CONTOUR_MODE_ALL). */
    public FaceContour getContour(int contourType) {
        for (FaceContour c : contours) if (c.getFaceContourType() == contourType) return c;
        return null;
    }

    /** The stand-in does not estimate head pose: angles are 0. */
    public float getHeadEulerAngleX() { return 0f; }

    public float getHeadEulerAngleY() { return 0f; }

    public float getHeadEulerAngleZ() { return 0f; }
}
