/*
 * Runs one update job (check, download or install) on UpdateChecker.checkExecutor and replies on
 * the main thread: its value (Unit as null), or the "update" error. A failed install leaves the
 * "installing" status, so that a later install can start again.
 */
package unnamed;

import kotlin.Unit;

public final class InstallTask implements Runnable {
    public final Condition job;
    public final PendingResult result;
    public final boolean install;
    public final int kind;

    public InstallTask(Condition job, PendingResult result, boolean install, int kind) {
        this.job = job;
        this.result = result;
        this.install = install;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            Object value = job.check();
            Object reply = value == Unit.INSTANCE ? null : value;
            UpdateChecker.mainHandler.post(() -> result.success(reply));
        } catch (Throwable t) {
            UpdateChecker.mainHandler.post(() -> {
                if (install && "installing".equals(UpdateChecker.status)) {
                    UpdateChecker.status = "failed";
                }
                result.error("update", String.valueOf(t.getMessage()), null);
            });
        }
    }
}
