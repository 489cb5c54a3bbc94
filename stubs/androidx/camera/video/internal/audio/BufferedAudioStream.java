// Stand-in for CameraX's BufferedAudioStream: keeps the callback it reports to and its executor.
package androidx.camera.video.internal.audio;

import java.util.concurrent.Executor;

public class BufferedAudioStream implements AudioStream {
    public AudioStreamCallback callback;
    public Executor executor;

    public static void setCallback(BufferedAudioStream s, AudioStreamCallback c, Executor e) {
        s.callback = c;
        s.executor = e;
    }
}
