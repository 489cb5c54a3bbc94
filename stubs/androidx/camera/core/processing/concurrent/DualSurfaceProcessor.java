// Stand-in for CameraX's DualSurfaceProcessor: only its released state.
package androidx.camera.core.processing.concurrent;

public class DualSurfaceProcessor {
    public volatile boolean released;

    // Same rule as the single-camera processor: after release only onFailure runs.
    public static void executeSafely(DualSurfaceProcessor p, Runnable task, Runnable onFailure) {
        if (p.released) onFailure.run(); else task.run();
    }
}
