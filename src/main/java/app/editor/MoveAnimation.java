/*
 * Target matrix and start time of a matrix move; zero start time means idle.
 */
package app.editor;

import android.graphics.Matrix;

public class MoveAnimation
{
    public Matrix matrix = new Matrix();
    public long startTime = 0L;
    public long duration = 400L;

    public void reset() {
        matrix.reset();
        startTime = 0;
        duration = 400L;
    }
}
