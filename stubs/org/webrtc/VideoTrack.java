// Stand-in for WebRTC's VideoTrack: an id over a VideoSource, whose frames reach the track's sinks.
package org.webrtc;

public class VideoTrack {
    private final String id;
    private final VideoSource source;

    public VideoTrack(String id, VideoSource source) {
        this.id = id;
        this.source = source;
    }

    public String id() { return id; }
    public void addSink(VideoSink sink) { source.sinks.add(sink); }
}
