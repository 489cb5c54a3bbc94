// Stand-in for WebRTC's JavaI420Buffer: Y, U and V planes in direct buffers, chroma at half size.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height, strideY, strideUV;
    private final ByteBuffer y, u, v;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        strideY = width;
        strideUV = (width + 1) / 2;
        int chroma = strideUV * ((height + 1) / 2);
        y = ByteBuffer.allocateDirect(width * height);
        u = ByteBuffer.allocateDirect(chroma);
        v = ByteBuffer.allocateDirect(chroma);
    }

    public static JavaI420Buffer allocate(int width, int height) { return new JavaI420Buffer(width, height); }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public ByteBuffer getDataY() { return y; }
    public ByteBuffer getDataU() { return u; }
    public ByteBuffer getDataV() { return v; }
    public int getStrideY() { return strideY; }
    public int getStrideU() { return strideUV; }
    public int getStrideV() { return strideUV; }
    // Direct buffers that the collector frees: there is nothing to count.
    public void retain() { }
    public void release() { }
}
