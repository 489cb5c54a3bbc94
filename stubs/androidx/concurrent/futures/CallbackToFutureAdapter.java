// Stand-in for androidx.concurrent's CallbackToFutureAdapter: only its completer, here a future
// completed by whoever holds it.
package androidx.concurrent.futures;

import com.google.common.util.concurrent.AbstractFuture;

public final class CallbackToFutureAdapter {
    public static final class Completer extends AbstractFuture<Object> {
        @Override public boolean set(Object v) { return super.set(v); }

        @Override public boolean setException(Throwable t) { return super.setException(t); }
    }
}
