// Stand-in for flutter_webrtc's posted replies: the kind picks how a method call is answered.
package com.cloudwebrtc.webrtc.utils;

import io.flutter.plugin.common.MethodChannel;

public final class PostedReply implements Runnable {
    private final int kind;
    private final MethodChannel.Result result;

    public PostedReply(int kind, MethodChannel.Result result) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public void run() {
        // 5: a call with nothing to give back, such as stopping the recording, succeeds with null.
        if (kind != 5) throw new IllegalStateException("no reply of kind " + kind);
        result.success(null);
    }
}
