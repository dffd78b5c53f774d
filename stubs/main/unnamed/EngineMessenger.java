/*
 * Stand-in for the Flutter engine's BinaryMessenger. It routes method calls by channel name both
 * ways: the Dart side (the console or a test playing the Dart UI) calls the app's handlers through
 * send, and the app's MethodChannel.invokeMethod calls reach the handler the Dart side registered
 * in dartHandlers.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EngineMessenger {
    public final Map<String, ResultCallback> handlers = new ConcurrentHashMap<>();
    public final Map<String, ResultCallback> dartHandlers = new ConcurrentHashMap<>();

    /** A call from Dart: an exception from the handler becomes an error reply, as in Flutter. */
    public void send(String channel, String method, Object arguments, PendingResult result) {
        ResultCallback handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new ArgumentMap(method, arguments), result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

    /** A call from the app to Dart; with no Dart handler the call is not implemented. */
    public void sendToDart(String channel, String method, Object arguments, PendingResult result) {
        ResultCallback handler = dartHandlers.get(channel);
        try {
            if (handler != null) {
                handler.onMethodCall(new ArgumentMap(method, arguments), result);
            } else if (result != null) {
                result.notImplemented();
            }
        } catch (Exception e) {
            if (result != null) {
                result.error("error", e.getMessage(), null);
            }
        }
    }
}
