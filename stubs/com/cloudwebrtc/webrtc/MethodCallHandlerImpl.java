// Stand-in for flutter_webrtc's method call handler: getUserMedia starts a camera track and keeps it by id.
package com.cloudwebrtc.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.webrtc.Camera2Capturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

class MethodCallHandlerImpl implements MethodChannel.MethodCallHandler {
    private final Context context;
    private final Map<String, LocalVideoTrack> localTracks = new HashMap<>();

    MethodCallHandlerImpl(Context context) { this.context = context; }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only getUserMedia is served here; the plugin's real handler also serves many more calls,
        // such as createPeerConnection, which this stub answers with notImplemented.
        if (!call.method.equals("getUserMedia")) {
            result.notImplemented();
            return;
        }
        Object video = call.<Map<?, ?>>argument("constraints").get("video");
        Map<?, ?> v = video instanceof Map ? (Map<?, ?>) video : Map.of();
        try {
            CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            Camera2Capturer capturer = new Camera2Capturer(context, cameras.getCameraIdList()[0]);
            capturer.startCapture(num(v, "width", 1280), num(v, "height", 720), num(v, "frameRate", 30));
            VideoSource source = new VideoSource();
            VideoTrack track = new VideoTrack(UUID.randomUUID().toString(), source);
            localTracks.put(track.id(), new LocalVideoTrack(source, capturer, track));
            result.success(Map.of("videoTracks", List.of(Map.of("id", track.id()))));
        } catch (Exception e) {
            result.error("getUserMediaFailed", e.getMessage(), null);
        }
    }

    private static int num(Map<?, ?> m, String key, int fallback) {
        Object n = m.get(key);
        return n instanceof Number ? ((Number) n).intValue() : fallback;
    }
}
