// Stand-in for WebRTC's JavaAudioDeviceModule: only whether it is recording.
package org.webrtc.audio;

public class JavaAudioDeviceModule {
    private boolean recording;

    public void requestStartRecording() { recording = true; }

    public void requestStopRecording() {
        if (!recording) throw new IllegalStateException("no recording to stop");
        recording = false;
    }
}
