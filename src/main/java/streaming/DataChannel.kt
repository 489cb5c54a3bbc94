package streaming

/** Carries one track's data, on its own socket or interleaved on the control connection. */
interface DataChannel {
    /** Null when the channel has its own socket and needs nothing from the control connection. */
    fun interleavedListener(): InterleavedListener?

    fun channelId(): Int
}
