// Stand-in for androidx.work's WorkerUpdater: puts an updated request in place of enqueued work.
package androidx.work.impl;

import androidx.work.WorkRequest;
import androidx.work.impl.utils.futures.SettableFuture;

public class WorkerUpdater {
    // The future says whether work with the request's id was there to update.
    public static void updateWork(SettableFuture f, WorkManagerImpl m, WorkRequest r) {
        f.set(m.work.replace(r.id, r) != null);
    }
}
