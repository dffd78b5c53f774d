/*
 * Stand-in for kotlin.Pair, as the code uses it: a map key with its value.
 */
package unnamed;

public final class Pair {
    public final String first;
    public final Object second;

    public Pair(String first, Object second) {
        this.first = first;
        this.second = second;
    }
}
