package streaming

/** Receives a data channel's packets that arrive interleaved on the control connection. */
fun interface InterleavedListener {
    fun onData(data: ByteArray)
}
