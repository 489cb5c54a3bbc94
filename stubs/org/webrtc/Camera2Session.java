// Stand-in for WebRTC's Camera2Session: opens the camera, configures a capture session on a surface texture, reports itself done.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import java.util.List;
import java.util.function.Consumer;

class Camera2Session {
    // Camera callbacks run on the main thread, where the Dart side's calls arrive.
    private final Handler cameraThreadHandler = new Handler(Looper.getMainLooper());
    // The capture format counts frame rates in thousandths of a frame per second.
    private final Integer fpsUnitFactor = 1000;
    private final CameraEnumerationAndroid.CaptureFormat captureFormat;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private Surface surface;

    Camera2Session(Consumer<Object> onDone, CameraManager cameraManager, String cameraId,
            int width, int height, int framerate) throws CameraAccessException {
        // The factor is fixed here; WebRTC picks 1000 or 1 from the camera's frame-rate ranges.
        captureFormat = new CameraEnumerationAndroid.CaptureFormat(
            framerate * fpsUnitFactor, framerate * fpsUnitFactor);
        cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
            public void onOpened(CameraDevice camera) {
                cameraDevice = camera;
                int[] tex = new int[1];
                GLES20.glGenTextures(1, tex, 0);
                SurfaceTexture texture = new SurfaceTexture(tex[0]);
                texture.setDefaultBufferSize(width, height);
                surface = new Surface(texture);
                try {
                    camera.createCaptureSession(List.of(surface), new CameraCaptureSession.StateCallback() {
                        public void onConfigured(CameraCaptureSession session) {
                            captureSession = session;
                            // No repeating capture request is set before done, so no frames flow;
                            // WebRTC starts one first.
                            onDone.accept(Camera2Session.this);
                        }

                        // Failures just close the camera without telling onDone; WebRTC reports
                        // them as session failures.
                        public void onConfigureFailed(CameraCaptureSession session) { camera.close(); }
                    }, cameraThreadHandler);
                } catch (CameraAccessException e) {
                    camera.close();
                }
            }

            public void onDisconnected(CameraDevice camera) { camera.close(); }
            public void onError(CameraDevice camera, int error) { camera.close(); }
        }, cameraThreadHandler);
    }
}
