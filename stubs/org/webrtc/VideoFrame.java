// Stand-in for WebRTC's VideoFrame: a buffer with rotation and timestamp; retain and release go to the buffer.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
    public interface Buffer {
        int getWidth();
        int getHeight();
        void retain();
        void release();
    }

    public interface TextureBuffer extends Buffer {
        enum Type { OES, RGB }
        Type getType();
        int getTextureId();
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();
        ByteBuffer getDataU();
        ByteBuffer getDataV();
        int getStrideY();
        int getStrideU();
        int getStrideV();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        // No checks; WebRTC rejects a null buffer or a rotation not a multiple of 90 with
        // IllegalArgumentException.
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() { return buffer; }
    public int getRotation() { return rotation; }
    public long getTimestampNs() { return timestampNs; }
    public void retain() { buffer.retain(); }
    public void release() { buffer.release(); }
}
