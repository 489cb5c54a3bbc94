package output;

import java.util.concurrent.ExecutorService;

/**
 * State shared by background audio-track releases: the last pending release shuts the executor
 * down. Java fields, so Kotlin can clear the executor yet read it as non-null.
 */
public final class TrackReleaser {
    public static final Object releaseLock = new Object();
    public static int pendingReleases;
    public static ExecutorService releaseExecutor;
}
