/*
 * Stand-in for kotlin.Unit from the Kotlin standard library: the single value of a function that
 * returns nothing.
 */
package kotlin;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
