package scan

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.util.Log
import settings.SwitchSettings

// Watches the communication devices there are; the reports run on the handler's thread.
class DeviceScanner(
    private val audioManager: AudioManager,
    private val handler: Handler,
    private val settings: SwitchSettings
) {
    // Reports the devices at once, and again whenever one is added or removed.
    fun watch(report: (List<AudioDeviceInfo>) -> Unit) {
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) = changed()

            override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) = changed()

            fun changed() {
                val devices = audioManager.availableCommunicationDevices
                if (settings.logging) Log.d("DeviceScanner", "devices: ${devices.map { it.type }}")
                report(devices)
            }
        }
        audioManager.registerAudioDeviceCallback(callback, handler)
    }
}
