package devices

import android.content.Context
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager

// Before Android 12 there are no communication devices: audio goes to the speaker or Bluetooth
// SCO when that is switched on, else to a wired headset if plugged in, else to the earpiece.
@Suppress("DEPRECATION")
class LegacyDeviceSwitcher(
    context: Context,
    private val logging: Boolean,
    private val logger: (String) -> Unit,
    preferred: List<Int>
) : DeviceSwitcher(context, preferred) {
    private fun devices() = listOfNotNull(
        TYPE_BUILTIN_EARPIECE,
        TYPE_BUILTIN_SPEAKER,
        TYPE_WIRED_HEADSET.takeIf { audioManager.isWiredHeadsetOn },
        TYPE_BLUETOOTH_SCO.takeIf { audioManager.isBluetoothScoAvailableOffCall }
    )

    override fun start() {
        audioManager.requestAudioFocus(
            focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        deviceListener?.onDevicesChanged(devices())
    }

    override fun select() {
        val type = preferred.firstOrNull { it in devices() } ?: return
        audioManager.isSpeakerphoneOn = type == TYPE_BUILTIN_SPEAKER
        if (type == TYPE_BLUETOOTH_SCO) audioManager.startBluetoothSco() else audioManager.stopBluetoothSco()
        audioManager.isBluetoothScoOn = type == TYPE_BLUETOOTH_SCO
        if (logging) logger("audio device: $type")
    }
}
