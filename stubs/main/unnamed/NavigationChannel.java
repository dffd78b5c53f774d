/*
 * Stand-in for the Flutter embedding's NavigationChannel ("flutter/navigation").
 */
package unnamed;

public final class NavigationChannel {
    public final MethodChannel channel;

    public NavigationChannel(EngineMessenger messenger) {
        channel = new MethodChannel(messenger, "flutter/navigation");
    }
}
