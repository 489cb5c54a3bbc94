// Stand-in for androidx.concurrent's completer: a future completed by whoever holds it.
package androidx.concurrent.futures;

import com.google.common.util.concurrent.AbstractFuture;

public final class k_2 extends AbstractFuture<Object> {
    @Override public boolean set(Object v) { return super.set(v); }

    @Override public boolean setException(Throwable t) { return super.setException(t); }
}
