/*
 * Stand-in for kotlin.sequences.EmptySequence: a sequence with no elements.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;

public final class EmptySequence implements Iterable<Object> {
    public static final EmptySequence INSTANCE = new EmptySequence();

    @Override
    public Iterator<Object> iterator() {
        return Collections.emptyIterator();
    }
}
