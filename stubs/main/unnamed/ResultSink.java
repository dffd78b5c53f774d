/*
 * Stand-in for the Flutter embedding's EventChannel.EventSink: takes the events of a stream.
 */
package unnamed;

public interface ResultSink {
    void success(Object event);
}
