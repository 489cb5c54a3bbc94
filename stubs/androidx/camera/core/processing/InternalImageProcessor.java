// Stand-in for CameraX's InternalImageProcessor: runs an app's ImageProcessor for the pipeline.
package androidx.camera.core.processing;

import androidx.camera.core.ImageProcessor;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public class InternalImageProcessor {
    final ImageProcessor processor;

    public InternalImageProcessor(ImageProcessor processor) { this.processor = processor; }

    // Completes the completer with the processor's output, or with what it threw.
    public static void safeProcess(InternalImageProcessor p, ImageProcessor.Request r, CallbackToFutureAdapter.Completer c) {
        try {
            c.set(p.processor.process(r));
        } catch (Exception e) {
            c.setException(e);
        }
    }
}
