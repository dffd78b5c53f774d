/*
 * Stand-in for the Flutter embedding's BasicMessageChannel.Reply: receives Dart's reply to a
 * message (here the key-event channel's reply).
 */
package unnamed;

public interface ReplyHandler {
    void handleKeyEventReply(Object reply);
}
