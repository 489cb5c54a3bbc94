// Stand-in for Flutter's MethodChannel. A reply travels as an Object[]: one entry for success,
// three (code, message, details) for an error; no reply at all means not implemented.
package io.flutter.plugin.common;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
            handler.onMethodCall((MethodCall) message, new Result() {
                public void success(Object result) { reply.reply(new Object[] {result}); }

                public void error(String code, String message, Object details) {
                    reply.reply(new Object[] {code, message, details});
                }

                public void notImplemented() { reply.reply(null); }
            }));
    }

    /** What the Dart side does: calls a method and hands the answer to the callback. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> {
            Object[] answer = (Object[]) reply;
            if (answer == null) callback.notImplemented();
            else if (answer.length == 1) callback.success(answer[0]);
            else callback.error((String) answer[0], (String) answer[1], answer[2]);
        });
    }
}
