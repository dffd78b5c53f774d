/*
 * Stand-in for Google Play services' task listener queue: holds completion listeners until the
 * task completes. flush removes each entry before telling it, so every entry is told exactly once
 * even when completion and notifyIfComplete flush at the same time.
 */
package unnamed;

import java.util.ArrayDeque;

public final class ListenerQueue {
    private final ArrayDeque<CompletionListenerEntry> pending = new ArrayDeque<>();

    public synchronized void add(CompletionListenerEntry entry) {
        pending.add(entry);
    }

    public void flush(Task task) {
        while (true) {
            CompletionListenerEntry entry;
            synchronized (this) {
                entry = pending.poll();
            }
            if (entry == null) {
                return;
            }
            entry.onComplete(task);
        }
    }
}
