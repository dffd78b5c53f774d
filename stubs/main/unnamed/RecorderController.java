/*
 * Stand-in for the record plugin's recorder, as far as TaskDispatcher kind 7 uses it: the session
 * (its releasable resources and its output file) and shutdown, which ends the recording with a
 * reason and deletes the output file when asked.
 */
package unnamed;

import java.io.File;

public final class RecorderController {
    public final Session session;
    /** Why the recording ended; null while it runs. */
    public RecorderState stopReason;

    public RecorderController(Session session) {
        this.session = session;
    }

    public void shutdown(boolean delete, RecorderState reason) {
        stopReason = reason;
        if (delete && session.output != null) {
            session.output.delete();
        }
    }

    public static final class Session {
        public final Object releasable;
        public final File output;

        public Session(Object releasable, File output) {
            this.releasable = releasable;
            this.output = output;
        }
    }
}
