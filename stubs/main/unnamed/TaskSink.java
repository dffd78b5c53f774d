/*
 * Stand-in for the Flutter embedding's DartMessengerTaskQueue: takes tasks to run later.
 */
package unnamed;

public interface TaskSink {
    void enqueue(QueuedTask task);
}
