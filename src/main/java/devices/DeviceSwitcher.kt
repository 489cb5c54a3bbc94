package devices

import android.content.Context
import android.media.AudioManager
import rtc.DeviceChangeListener

// Routes call audio to a device there is, with the preferred devices given as AudioDeviceInfo
// types, most preferred first.
abstract class DeviceSwitcher(context: Context, protected var preferred: List<Int>) {
    protected val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    var deviceListener: DeviceChangeListener? = null

    // Told when the call gains or loses audio focus.
    protected lateinit var focusListener: AudioManager.OnAudioFocusChangeListener

    fun setListener(listener: AudioManager.OnAudioFocusChangeListener) {
        focusListener = listener
    }

    // Takes audio focus and reports the devices there are to the bound listener.
    abstract fun start()

    fun selectDevices(devices: List<Int>) {
        preferred = devices
        select()
    }

    // Routes to the first preferred device that is there; none there leaves the route as it is.
    protected abstract fun select()
}
