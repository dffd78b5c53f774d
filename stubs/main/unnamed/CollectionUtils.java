/*
 * Stand-in for kotlin's CollectionsKt.toList: a new list holding the elements in order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtils {
    public static <T> List<T> toList(Iterable<T> items) {
        ArrayList<T> copy = new ArrayList<>();
        for (T item : items) {
            copy.add(item);
        }
        return copy;
    }
}
