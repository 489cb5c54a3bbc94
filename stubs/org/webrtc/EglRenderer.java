// Stand-in for WebRTC's EglRenderer: only its frame and render listeners.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EglRenderer {
    public interface FrameListener {}

    public interface RenderListener {}

    public final List<FrameListener> frameListeners = new ArrayList<>();
    public final List<RenderListener> renderListeners = new ArrayList<>();

    // Each drops the listener, then releases whoever waits on the latch for that.
    public static void removeFrameListener(EglRenderer r, CountDownLatch l, FrameListener x) {
        r.frameListeners.remove(x);
        l.countDown();
    }

    public static void removeRenderListener(EglRenderer r, CountDownLatch l, RenderListener x) {
        r.renderListeners.remove(x);
        l.countDown();
    }
}
