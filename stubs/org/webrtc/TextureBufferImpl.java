// Stand-in for WebRTC's TextureBufferImpl: a GL texture frame buffer that runs its release callback when the last reference goes.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;
import java.util.concurrent.atomic.AtomicInteger;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width, height, id;
    private final Type type;
    private final Runnable releaseCallback;
    private final AtomicInteger refs = new AtomicInteger(1);

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
            Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        // The transform, handler and converter serve I420 conversion, which nothing here asks for.
        this.releaseCallback = releaseCallback;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Type getType() { return type; }
    public int getTextureId() { return id; }
    public void retain() { refs.incrementAndGet(); }

    public void release() {
        if (refs.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }
}
