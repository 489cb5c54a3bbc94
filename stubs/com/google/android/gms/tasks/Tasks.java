// Stand-in for play-services tasks' Tasks.await: blocks a worker thread until the task is done.
package com.google.android.gms.tasks;

import android.os.Looper;
import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() { }

    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        task.awaitDone();
        if (task.getException() != null) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
