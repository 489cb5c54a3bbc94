package errors

// An error as the Dart side knows it: a code to match on, a message and details.
class ChannelError(val code: String, message: String?, val details: Any?) : RuntimeException(message)

object ChannelErrors {
    fun create(code: String, message: String?, details: Any?) = ChannelError(code, message, details)
}
