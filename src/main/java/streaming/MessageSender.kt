package streaming

import java.io.OutputStream

/** Sends control messages to the server over [output]. */
class MessageSender(val output: OutputStream)
