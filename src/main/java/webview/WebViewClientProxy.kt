package webview

import instances.InstanceManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

// Passes a web view's client events to the Dart side's WebViewClient through its API.
class WebViewClientProxy(val api: WebViewClientApi)

class WebViewClientApi(val registrar: ProxyApiRegistrar)

// What the proxy APIs share: the way to the Dart side and the instances both sides know.
class ProxyApiRegistrar(val messenger: BinaryMessenger, val instanceManager: InstanceManager) {
    private val codec = object : MessageCodec<Any?> {}

    fun codec(): MessageCodec<Any?> = codec
}
