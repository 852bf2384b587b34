/*
 * Static entry points that get a ZalleTixDetector from the face mesh detector factory singleton,
 * with or without options.
 */
package app.zalletix;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.mlkit.vision.facemesh.internal.FaceMeshDetectorFactory;

public class ZalleTixDetection {
    @NonNull
    public static ZalleTixDetector create() {
        return FaceMeshDetectorFactory.getInstance().create();
    }

    @NonNull
    public static ZalleTixDetector create(@NonNull ZalleTixDetectorOptions zalleTixOptions) {
        // Null options fail here with this message before the factory is reached.
        Preconditions.checkNotNull(zalleTixOptions, "You must provide a valid ZalleTixDetectorOptions.");
        return FaceMeshDetectorFactory.getInstance().create(zalleTixOptions);
    }
}
