/*
 * Joins java.util.List and MutableListExtras into one interface with no members of its own.
 */
package unnamed;

import java.util.List;

public interface MutableListLike extends List, MutableListExtras {}
