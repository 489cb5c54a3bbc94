// Stand-in for androidx.work's Processor: running workers and whether finished ones need rescheduling.
package androidx.work.impl;

import com.google.common.util.concurrent.ListenableFuture;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Processor {
    public final Set<WorkerWrapper> running = new HashSet<>();
    public final Map<WorkerWrapper, Boolean> needsReschedule = new HashMap<>();

    // The worker's future is done: its result says whether to reschedule; a failed run is retried.
    public static void onExecuted(Processor p, ListenableFuture<?> f, WorkerWrapper w) {
        boolean again;
        try {
            again = (Boolean) f.get();
        } catch (Exception e) {
            again = true;
        }
        p.running.remove(w);
        p.needsReschedule.put(w, again);
    }
}
