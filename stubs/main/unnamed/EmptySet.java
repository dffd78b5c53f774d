/*
 * Stand-in for kotlin.collections.EmptySet: the empty set.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptySet {
    public static final Set<Object> INSTANCE = Collections.emptySet();
}
