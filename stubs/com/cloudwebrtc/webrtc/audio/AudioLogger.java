// Stand-in for flutter_webrtc's merged audio lambdas: the kind picks which one an instance is.
package com.cloudwebrtc.webrtc.audio;

import android.util.Log;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AudioLogger implements Function1<String, Unit> {
    private final int kind;

    public AudioLogger(int kind) { this.kind = kind; }

    @Override
    public Unit invoke(String message) {
        // 1: the audio device switch's logger.
        if (kind != 1) throw new IllegalStateException("no lambda of kind " + kind);
        Log.d("WebRTCAudio", message);
        return Unit.INSTANCE;
    }
}
