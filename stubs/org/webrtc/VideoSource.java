// Stand-in for WebRTC's VideoSource: captured frames go through its VideoProcessor, if one is set, to its tracks' sinks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Frames reach track sinks via any set processor; start and stop are ignored here, unlike WebRTC.
 */
public class VideoSource {
    final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final VideoSink toSinks = frame -> { for (VideoSink s : sinks) s.onFrame(frame); };
    private volatile VideoProcessor processor;
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        public void onCapturerStarted(boolean success) { }
        public void onCapturerStopped() { }

        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor p = processor;
            if (p != null) p.onFrameCaptured(frame);
            else toSinks.onFrame(frame);
        }
    };

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    public void setVideoProcessor(VideoProcessor processor) {
        processor.setSink(toSinks);
        this.processor = processor;
    }
}
