package streaming

/** A streamed period: its track sessions and the client connection that serves them. */
class StreamPeriod(val client: StreamClient) {
    val sessions = ArrayList<StreamSession>()
    var tracksChanged = false
    var prepared = false
        private set

    fun updatePrepare() {
        // One-way: once every session has a transport the period stays prepared.
        if (!prepared) prepared = sessions.all { it.transport != null }
    }
}
