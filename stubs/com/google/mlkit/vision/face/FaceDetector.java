// Stand-in for ML Kit's FaceDetector, with no model: it finds the faces placed in front of it.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    /** What every detector sees: the faces in its input images, in their pixel coordinates. */
    public static volatile List<Face> inFront = List.of();

    FaceDetector() { }

    public Task<List<Face>> process(InputImage image) {
        TaskCompletionSource<List<Face>> source = new TaskCompletionSource<>();
        source.setResult(new ArrayList<>(inFront));
        return source.getTask();
    }

    public void close() { }
}
