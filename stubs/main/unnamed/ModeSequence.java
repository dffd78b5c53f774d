/*
 * Stand-in for kotlin's FilteringSequence: the elements of a sequence for which the predicate
 * answers sendWhen (1 = true).
 */
package unnamed;

public final class ModeSequence {
    public final Iterable<?> sequence;
    public final Callback predicate;
    public final boolean sendWhen;

    public ModeSequence(Object sequence, Callback predicate, int sendWhen) {
        this.sequence = (Iterable<?>) sequence;
        this.predicate = predicate;
        this.sendWhen = sendWhen == 1;
    }
}
