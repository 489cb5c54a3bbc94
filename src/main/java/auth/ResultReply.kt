package auth

import io.flutter.plugin.common.BasicMessageChannel

/**
 * The answer to one Dart call: [values] go back as the result, or an error list
 * (code, message, details) goes back in their place; the Dart side tells them apart by length.
 */
class ResultReply(val callback: BasicMessageChannel.Reply<Any?>) {
    val values = ArrayList<Any?>()

    fun error(e: List<Any?>) = callback.reply(e)
}
