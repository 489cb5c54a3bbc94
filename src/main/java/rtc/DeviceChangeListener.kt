package rtc

// Told which audio devices there are, as AudioDeviceInfo types.
fun interface DeviceChangeListener {
    fun onDevicesChanged(types: List<Int>)
}
