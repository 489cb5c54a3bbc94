package rtc

// The audio devices wanted for a call, as AudioDeviceInfo types, most preferred first.
class DeviceSelection(val devices: List<Int>)
