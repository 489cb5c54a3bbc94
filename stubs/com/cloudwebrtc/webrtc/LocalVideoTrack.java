// Stand-in for flutter_webrtc's LocalVideoTrack: a camera track, its capturer, and the sink where camera frames enter its source.
package com.cloudwebrtc.webrtc;

import org.webrtc.Camera2Capturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class LocalVideoTrack {
    public final VideoSink sink;
    private final Camera2Capturer capturer;
    private final VideoTrack track;

    LocalVideoTrack(VideoSource source, Camera2Capturer capturer, VideoTrack track) {
        // The lambda captures the source itself, not this track.
        sink = frame -> source.getCapturerObserver().onFrameCaptured(frame);
        this.capturer = capturer;
        this.track = track;
    }

    public VideoTrack track() { return track; }
}
