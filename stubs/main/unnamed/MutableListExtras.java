/*
 * Stand-in for kotlin's marker interface kotlin.jvm.internal.markers.KMutableCollection: marks a
 * collection as mutable to Kotlin; it has no members.
 */
package unnamed;

public interface MutableListExtras {
}
