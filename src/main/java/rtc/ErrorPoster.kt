package rtc

import io.flutter.plugin.common.MethodChannel

// Answers a method call with the error that made it fail; posted to run on the main thread.
// The kind names the failed call, as the error code that the Dart side matches on.
class ErrorPoster(private val result: MethodChannel.Result, private val error: Throwable, private val kind: Int) :
    Runnable {
    override fun run() = result.error(CODES[kind], error.message, null)

    private companion object {
        val CODES = arrayOf("stopRecordingFailed")
    }
}
