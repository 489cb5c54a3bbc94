package streaming

/** The control channel; data interleaved on it goes to the listener of its channel id. */
class MessageChannel {
    val interleavedListeners = HashMap<Int, InterleavedListener>()
}
