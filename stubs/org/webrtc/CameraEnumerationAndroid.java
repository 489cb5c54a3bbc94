// Stand-in for WebRTC's CameraEnumerationAndroid: a capture format's frame-rate range, in fps x 1000.
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        public final FramerateRange framerate;

        public CaptureFormat(int minFramerate, int maxFramerate) {
            framerate = new FramerateRange(minFramerate, maxFramerate);
        }

        public static class FramerateRange {
            public final int min, max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }
    }
}
