// Stand-in for CameraX's DefaultSurfaceProcessor: only its released state.
package androidx.camera.core.processing;

public class DefaultSurfaceProcessor {
    public volatile boolean released;

    // A released processor runs no more work; the caller hears of it through onFailure.
    public static void executeSafely(DefaultSurfaceProcessor p, Runnable task, Runnable onFailure) {
        if (p.released) onFailure.run(); else task.run();
    }
}
