// Stand-in for androidx.camera's merged listener lambdas: the kind picks which one an instance is.
package androidx.camera.camera2.compat.workaround;

import android.media.AudioManager;
import android.util.Log;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    private final int kind;

    public AudioFocusListener(int kind) { this.kind = kind; }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // 7: the audio device switch's focus listener, which only records the change.
        if (kind != 7) throw new IllegalStateException("no listener of kind " + kind);
        Log.d("AudioFocus", "focus change: " + focusChange);
    }
}
