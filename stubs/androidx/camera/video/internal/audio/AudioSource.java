// Stand-in for CameraX's AudioSource: keeps the callback it reports to and that callback's executor.
package androidx.camera.video.internal.audio;

import java.util.concurrent.Executor;

public class AudioSource {
    public Executor executor;
    public AudioSourceCallback callback;

    public interface AudioSourceCallback {}

    public static void setAudioSourceCallback(AudioSource s, Executor e, AudioSourceCallback c) {
        s.executor = e;
        s.callback = c;
    }
}
