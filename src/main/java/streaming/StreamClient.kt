package streaming

/** The client's control connection to the stream server. */
class StreamClient {
    val messageChannel = MessageChannel()
}
