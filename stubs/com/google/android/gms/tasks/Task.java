// Stand-in for play-services tasks' Task: completes once, through its TaskCompletionSource, and
// runs each listener on the completing thread, or at once when added after completion.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    synchronized boolean complete(T value, Exception e) {
        if (complete) return false;
        complete = true;
        result = value;
        exception = e;
        notifyAll();
        return true;
    }

    void runListeners() {
        List<Runnable> toRun;
        synchronized (this) {
            toRun = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : toRun) r.run();
    }

    private Task<T> whenDone(Runnable r) {
        synchronized (this) {
            if (!complete) {
                pending.add(r);
                return this;
            }
        }
        r.run();
        return this;
    }

    public synchronized boolean isComplete() { return complete; }

    public synchronized boolean isSuccessful() { return complete && exception == null; }

    /**
     * Returns null before completion or after a failure, where the real Task throws
     * IllegalStateException or RuntimeExecutionException.
     */
    public synchronized T getResult() { return result; }

    public synchronized Exception getException() { return exception; }

    /**
     * Listeners run on the completing or adding thread, not on the main thread, where the real
     * Task runs listeners added without an executor.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return whenDone(() -> { if (isSuccessful()) listener.onSuccess(getResult()); });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return whenDone(() -> { if (getException() != null) listener.onFailure(getException()); });
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return whenDone(() -> listener.onComplete(this));
    }

    synchronized void awaitDone() throws InterruptedException {
        while (!complete) wait();
    }
}
