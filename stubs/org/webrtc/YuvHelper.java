// Stand-in for WebRTC's YuvHelper: RGBA-ordered pixels to I420 (BT.601 limited range, 2x2 chroma average).
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Converts in plain Java: each luma byte from one pixel, each chroma byte from up to four averaged
 * pixels; absolute puts leave buffer positions unchanged.
 */
public class YuvHelper {
    /** Source bytes are R, G, B, A per pixel; a negative height reads the rows bottom-up. */
    public static void ABGRToI420(ByteBuffer src, int srcStride, ByteBuffer dstY, int dstStrideY,
            ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height) {
        boolean flip = height < 0;
        int h = Math.abs(height);
        for (int y = 0; y < h; y++) {
            int row = (flip ? h - 1 - y : y) * srcStride;
            for (int x = 0; x < width; x++) {
                int p = row + x * 4;
                int r = src.get(p) & 255, g = src.get(p + 1) & 255, b = src.get(p + 2) & 255;
                dstY.put(y * dstStrideY + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            }
        }
        for (int cy = 0; cy < (h + 1) / 2; cy++) {
            for (int cx = 0; cx < (width + 1) / 2; cx++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int y = cy * 2; y < Math.min(cy * 2 + 2, h); y++) {
                    int row = (flip ? h - 1 - y : y) * srcStride;
                    for (int x = cx * 2; x < Math.min(cx * 2 + 2, width); x++, n++) {
                        int p = row + x * 4;
                        r += src.get(p) & 255; g += src.get(p + 1) & 255; b += src.get(p + 2) & 255;
                    }
                }
                r /= n; g /= n; b /= n;
                dstU.put(cy * dstStrideU + cx, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                dstV.put(cy * dstStrideV + cx, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
    }
}
