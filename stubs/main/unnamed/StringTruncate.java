/*
 * Stand-in for kotlin's String.take(n), with the arguments in the order the code passes them.
 */
package unnamed;

public final class StringTruncate {
    public static String take(int n, String text) {
        return text.length() <= n ? text : text.substring(0, n);
    }
}
