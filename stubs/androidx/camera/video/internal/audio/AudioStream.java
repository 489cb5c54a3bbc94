// Stand-in for CameraX's AudioStream: only its callback type.
package androidx.camera.video.internal.audio;

public interface AudioStream {
    interface AudioStreamCallback {}
}
