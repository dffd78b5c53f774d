/*
 * Stand-in for the Flutter embedding's MethodChannel: a named channel on an EngineMessenger.
 */
package unnamed;

public final class MethodChannel {
    public final EngineMessenger messenger;
    public final String name;

    public MethodChannel(EngineMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(ResultCallback handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    /**
     * Arguments reach the Dart handler as plain objects here. Flutter instead encodes them with
     * the channel's codec, which rejects values it cannot write.
     */
    public void invokeMethod(String method, Object arguments, PendingResult callback) {
        messenger.sendToDart(name, method, arguments, callback);
    }
}
