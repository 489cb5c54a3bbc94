// Stand-in for WebRTC's CameraCapturer: starts a camera session and keeps it once it runs.
package org.webrtc;

import java.util.function.Consumer;

public abstract class CameraCapturer {
    private Object currentSession;

    public void startCapture(int width, int height, int framerate) throws Exception {
        createCameraSession(session -> currentSession = session, width, height, framerate);
    }

    abstract void createCameraSession(Consumer<Object> onDone, int width, int height, int framerate) throws Exception;
}
