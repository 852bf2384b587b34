/*
 * Holds a matrix, a start time and a duration defaulting to 400; reset restores all three.
 */
package app.alrilin;

import android.graphics.Matrix;

public class TransformState {
  public Matrix matrix = new Matrix();
  public long startTime = 0;
  public long duration = 400;

  public void reset() {
      matrix.reset();
      startTime = 0;
      duration = 400;
  }
}
