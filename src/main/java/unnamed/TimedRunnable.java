/*
 * Abstract Runnable base whose subclasses carry a start time and a repeat flag, set in the
 * constructor and publicly mutable.
 */
package unnamed;

public abstract class TimedRunnable implements Runnable {

    public long startTime;

    public boolean isRepeating;


    public TimedRunnable(long startTime, boolean isRepeating) {
        this.startTime = startTime;
        this.isRepeating = isRepeating;
    }
}
