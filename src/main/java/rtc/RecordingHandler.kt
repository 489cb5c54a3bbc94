package rtc

import android.os.Handler
import android.os.Looper

// Where recording calls answer from: platform-channel replies must be made on the main thread.
class RecordingHandler {
    val mainHandler = Handler(Looper.getMainLooper())
}
