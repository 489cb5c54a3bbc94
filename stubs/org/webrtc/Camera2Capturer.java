// Stand-in for WebRTC's Camera2Capturer: a CameraCapturer whose sessions run through camera2.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import java.util.function.Consumer;

public class Camera2Capturer extends CameraCapturer {
    private final CameraManager cameraManager;
    private final String cameraName;

    public Camera2Capturer(Context context, String cameraName) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.cameraName = cameraName;
    }

    @Override
    void createCameraSession(Consumer<Object> onDone, int width, int height, int framerate) throws Exception {
        new Camera2Session(onDone, cameraManager, cameraName, width, height, framerate);
    }
}
