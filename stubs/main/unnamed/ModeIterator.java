/*
 * Stand-in for kotlin's FilteringSequence iterator: looks ahead for the next element that the
 * predicate keeps.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields source elements whose predicate answer equals sendWhen; unlike Kotlin's filtering
 * iterator, it does not implement java.util.Iterator.
 */
public final class ModeIterator {
    public final ModeSequence sequence;
    public final Iterator<?> source;
    public Object nextItem;
    public boolean hasNextItem;

    public ModeIterator(ModeSequence sequence) {
        this.sequence = sequence;
        this.source = sequence.sequence.iterator();
    }

    public boolean hasNext() {
        while (!hasNextItem && source.hasNext()) {
            Object item = source.next();
            if (Boolean.valueOf(sequence.sendWhen).equals(sequence.predicate.accept(item))) {
                nextItem = item;
                hasNextItem = true;
            }
        }
        return hasNextItem;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        hasNextItem = false;
        Object item = nextItem;
        nextItem = null;
        return item;
    }
}
