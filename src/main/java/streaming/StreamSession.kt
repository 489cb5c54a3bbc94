package streaming

/** One track's session within [period]; [transport] stays null until it is negotiated. */
class StreamSession(val period: StreamPeriod) {
    var transport: String? = null

    init {
        period.sessions.add(this)
    }
}
