/*
 * Contract for a face mesh detector that returns asynchronous Tasks of ZalleTix results, from
 * either an MlImage or an InputImage frame.
 */
package app.zalletix;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.tasks.Task;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

import java.util.List;

public interface ZalleTixDetector extends Closeable, LifecycleObserver {
    /**
     * Bound to ON_DESTROY, so an observed lifecycle closes the detector when it is destroyed.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();

    @NonNull
    Task<List<ZalleTix>> detectInImage(@NonNull MlImage inputImage);

    @NonNull
    Task<List<ZalleTix>> detectInFrame(@NonNull InputImage frame);
}
