// Stand-in for androidx.work's SettableFuture: a ListenableFuture completed through set.
package androidx.work.impl.utils.futures;

import com.google.common.util.concurrent.AbstractFuture;

public final class SettableFuture<V> extends AbstractFuture<V> {
    @Override public boolean set(V v) { return super.set(v); }
}
