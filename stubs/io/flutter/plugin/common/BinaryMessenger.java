// Stand-in for the Flutter engine's BinaryMessenger: messages are handed in process to the
// handler set for their channel name, as objects, with no byte encoding.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
