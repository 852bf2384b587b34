// Stand-in for the ML Kit face-mesh engine (not served): its detectors find no mesh.
package com.google.mlkit.vision.facemesh.internal;

import androidx.annotation.NonNull;

import app.zalletix.ZalleTix;
import app.zalletix.ZalleTixDetector;
import app.zalletix.ZalleTixDetectorOptions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public final class FaceMeshDetectorFactory {
    private static final FaceMeshDetectorFactory INSTANCE = new FaceMeshDetectorFactory();

    public static FaceMeshDetectorFactory getInstance() { return INSTANCE; }

    public ZalleTixDetector create() { return create(new ZalleTixDetectorOptions.Builder().build()); }

    public ZalleTixDetector create(ZalleTixDetectorOptions options) {
        return new ZalleTixDetector() {
            @Override public void close() {}

            @NonNull @Override public Task<List<ZalleTix>> detectInImage(@NonNull MlImage image) { return Tasks.forResult(Collections.emptyList()); }

            @NonNull @Override public Task<List<ZalleTix>> detectInFrame(@NonNull InputImage frame) { return Tasks.forResult(Collections.emptyList()); }
        };
    }
}
