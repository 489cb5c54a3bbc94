package devices

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import settings.SwitchSettings

// Takes audio focus for a call, so that other apps pause while it lasts.
class FocusController(
    private val context: Context,
    private val settings: SwitchSettings,
    private val audioManager: AudioManager,
    private val logger: (String) -> Unit
) {
    fun request(listener: AudioManager.OnAudioFocusChangeListener, streamType: Int) {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(streamType).build())
            // Focus changes reach the listener on the main thread.
            .setOnAudioFocusChangeListener(listener, Handler(context.mainLooper))
            .build()
        val answer = audioManager.requestAudioFocus(request)
        if (settings.logging) logger("audio focus request: $answer")
    }
}
