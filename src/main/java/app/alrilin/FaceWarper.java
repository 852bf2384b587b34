/*
 * Stretches chosen face landmarks toward or away from a pivot, taking the rotation from the first
 * face of a FacePair and writing into the second. Points are copied from a saved shape and rotated
 * upright by the first face's faceAngle about pc. Each is then moved in proportion to its distance
 * from pc relative to the farthest point on that side, rotated back and set into the second face.
 * INSTANCE is the single instance built in the static block.
 */
package app.alrilin;

import android.graphics.Matrix;
import android.graphics.PointF;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class FaceWarper {
  @NotNull
  public static final FaceWarper INSTANCE;

  /**
   * Moves the landmarks idx of fi_saved away from pc, relative to their
   * farthest extent on each side in the first face's rotated frame, and
   * writes the results into the second face.
   */
  public final void warpLandmarks(@NotNull FacePair mi, @NotNull FaceShape fi_saved, @NotNull PointF pc, int h, int v, float factorX, float factorY, @NotNull int... idx) {
    Intrinsics.checkNotNullParameter(mi, "mi");
    Intrinsics.checkNotNullParameter(fi_saved, "fi_saved");
    Intrinsics.checkNotNullParameter(pc, "pc");
    Intrinsics.checkNotNullParameter(idx, "idx");

    // The flat x,y pairs follow idx order. An empty idx still needs a non-null first face but
    // moves nothing.
    float[] points = new float[idx.length * 2];
    
    for (int i = 0; i < idx.length; i++) {
      PointF pointF = fi_saved.getLandmark(idx[i]);
      int n2 = i * 2;
      Intrinsics.checkNotNull(pointF);
      points[n2] = pointF.x;
      points[n2 + 1] = pointF.y;
    }
    Matrix matrix = new Matrix();
    FaceShape f = mi.getFirst();
    Intrinsics.checkNotNull(f);
    matrix.postRotate((float)(-((FaceLandmarks) f).faceAngle), pc.x, pc.y);
    matrix.mapPoints(points);
    float top = 0.0f;
    float left = 0.0f;
    float bottom = 0.0f;
    float right = 0.0f;
    
    // Records the largest distance from pc on each of the four sides. A point exactly at pc.y
    // counts toward bottom, and one exactly at pc.x toward right.
    for (int i = 0, n3 = points.length / 2; i < n3; i++) {
      int n2 = i * 2;
      float x = points[n2];
      float y = points[n2 + 1];
      if (y < pc.y) {
        y = pc.y - y;
        if (y > top) {
          top = y;
        }
      } else {
        y -= pc.y;
        if (y > bottom) {
          bottom = y;
        }
      }
      if (x < pc.x) {
        x = pc.x - x;
        if (x > left) {
          left = x;
        }
      } else {
        x -= pc.x;
        if (x > right) {
          right = x;
        }
      }
    }
    // A side with no distance stays 0. Setting it to 1 makes a point lying exactly on pc, which
    // divides 0 by right or bottom, give 0 instead of NaN.
    if (left == 0.0f) {
      left = 1.0f;
    }
    if (right == 0.0f) {
      right = 1.0f;
    }
    if (top == 0.0f) {
      top = 1.0f;
    }
    if (bottom == 0.0f) {
      bottom = 1.0f;
    }
    // h and v are doubled percentages: h = 50 gives growH = 1.0. Negative values pull points
    // toward pc.
    float growH = (float)h * 2.0f / 100.0f;
    float growV = (float)v * 2.0f / 100.0f;
    
    for (int i = 0, n4 = points.length / 2; i < n4; i++) {
      int n2 = i * 2;
      float x = points[n2];
      float y = points[n2 + 1];
      // t and s run from 0 to 1, reaching 1 at the farthest point on that side. Example: left =
      // 40, a point 20 left of pc, factorX = 10 and h = 50 give t = 0.5, so x moves 5 further
      // left.
      float t = x < pc.x ? (pc.x - x) / left : (x - pc.x) / right;
      float s = y < pc.y ? (pc.y - y) / top : (y - pc.y) / bottom;
      if (x < pc.x) {
        x -= factorX * t * growH;
      } else {
        x += factorX * t * growH;
      }
      points[n2] = x;
      if (y < pc.y) {
        points[n2 + 1] = y - factorY * s * growV;
      } else {
        points[n2 + 1] = y + factorY * s * growV;
      }
    }
    matrix.reset();
    FaceShape f2 = mi.getFirst();
    Intrinsics.checkNotNull(f2);
    matrix.postRotate((float)((FaceLandmarks) f2).faceAngle, pc.x, pc.y);
    matrix.mapPoints(points);
    // Results are written with set on the PointF that the second face's getLandmark returns;
    // fi_saved is only read.
    for (int i = 0; i < idx.length; i++) {
      FaceShape f3 = mi.getSecond();
      Intrinsics.checkNotNull(f3);
      PointF pointF = ((FaceLandmarks) f3).getLandmark(idx[i]);
      Intrinsics.checkNotNull(pointF);
      int n2 = i * 2;
      pointF.set(points[n2], points[n2 + 1]);
    }
  }

  static {
    FaceWarper instance = new FaceWarper();
    INSTANCE = instance;
  }
}
