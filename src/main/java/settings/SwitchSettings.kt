package settings

// Shared by a device switcher and its parts: whether they log what they do.
class SwitchSettings(val logging: Boolean)
