/*
 * Stand-in for the Runnable a Flutter DartMessengerTaskQueue is given: one queued task.
 */
package unnamed;

public interface QueuedTask extends Runnable {
}
