/*
 * Stand-in for kotlin.jvm.functions.Function0, renamed: one call with no arguments.
 */
package unnamed;

public interface Condition {
    Object check();
}
