package webview

import errors.ChannelErrors
import io.flutter.plugin.common.BasicMessageChannel

// Turns the Dart side's answer to a pigeon call into the callback's result: [] or [value] is
// success, [code, message, details] an error, and no answer means the channel was not reached.
// The kind names the call, for that last error.
class ReplyHandler(private val callback: (Result<Any?>) -> Unit, private val kind: Int) :
    BasicMessageChannel.Reply<Any?> {
    override fun reply(reply: Any?) = callback(
        if (reply !is List<*>) Result.failure(
            ChannelErrors.create(
                "channel-error", "Unable to establish connection on channel: '$PREFIX${CALLS[kind]}'.", ""
            )
        )
        else if (reply.size > 1)
            Result.failure(ChannelErrors.create(reply[0] as String, reply[1] as String?, reply[2]))
        else Result.success(reply.firstOrNull())
    )

    private companion object {
        const val PREFIX = "dev.flutter.pigeon.webview_flutter_android.WebViewClient."
        val CALLS = mapOf(21 to "onReceivedClientCertRequest", 22 to "requestLoading")
    }
}
