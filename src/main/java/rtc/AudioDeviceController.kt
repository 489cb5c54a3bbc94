package rtc

import android.content.Context
import devices.DeviceSwitcher

// Owns the audio device switcher of the app's calls; it is made on first use and kept.
class AudioDeviceController(val context: Context) {
    var switcher: DeviceSwitcher? = null
    var started = false

    companion object {
        // Bound when the switcher is made, before it can report anything.
        fun bindListener(switcher: DeviceSwitcher, listener: DeviceChangeListener) {
            switcher.deviceListener = listener
        }
    }
}
