// Stand-in for the ML Kit face-mesh engine (not served): one raw mesh result, as ZalleTix reads it.
package com.google.mlkit.vision.facemesh.internal;

import android.graphics.Rect;

import com.google.mlkit.vision.common.PointF3D;

import java.util.List;

public final class FaceMeshResult {
    private final Rect boundingBox;
    private final List<PointF3D> points;
    private final List<int[]> triangles;

    public FaceMeshResult(Rect boundingBox, List<PointF3D> points, List<int[]> triangles) {
        this.boundingBox = boundingBox;
        this.points = points;
        this.triangles = triangles;
    }

    public Rect getBoundingBox() { return boundingBox; }

    /** Mesh points in index order. */
    public List<PointF3D> getPoints() { return points; }

    /** Index triples into getPoints(). */
    public List<int[]> getTriangles() { return triangles; }
}
