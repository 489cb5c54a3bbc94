package devices

import android.content.Context
import scan.DeviceScanner
import settings.SwitchSettings

// Android 12 and later: routes through AudioManager's communication devices and, as devices come
// and go, reports them and selects the preferred one again.
class CommunicationDeviceSwitcher(
    context: Context,
    private val logger: (String) -> Unit,
    private val scanner: DeviceScanner,
    private val settings: SwitchSettings,
    preferred: List<Int>,
    private val focus: FocusController,
    private val streamType: Int
) : DeviceSwitcher(context, preferred) {
    override fun start() {
        focus.request(focusListener, streamType)
        scanner.watch { devices ->
            deviceListener?.onDevicesChanged(devices.map { it.type })
            select()
        }
    }

    override fun select() {
        val devices = audioManager.availableCommunicationDevices
        val device = preferred.firstNotNullOfOrNull { type -> devices.firstOrNull { it.type == type } } ?: return
        audioManager.setCommunicationDevice(device)
        if (settings.logging) logger("communication device: ${device.type}")
    }
}
