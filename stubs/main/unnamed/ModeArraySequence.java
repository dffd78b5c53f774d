/*
 * Stand-in for kotlin's Array.asSequence(): a sequence over an array.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;

public final class ModeArraySequence implements Iterable<Object> {
    public final Object[] array;

    public ModeArraySequence(int kind, Object[] array) {
        this.array = array;
    }

    @Override
    public Iterator<Object> iterator() {
        return Arrays.asList(array).iterator();
    }
}
