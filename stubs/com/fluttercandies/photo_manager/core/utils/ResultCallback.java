// Stand-in for photo_manager's merged callback lambdas: the kind picks which one an instance is.
package com.fluttercandies.photo_manager.core.utils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResultCallback implements Function1<Object, Unit> {
    private final int kind;

    public ResultCallback(int kind) { this.kind = kind; }

    @Override
    public Unit invoke(Object result) {
        // 12: a web view client event that nobody waits on, so its result is dropped.
        if (kind != 12) throw new IllegalStateException("no callback of kind " + kind);
        return Unit.INSTANCE;
    }
}
