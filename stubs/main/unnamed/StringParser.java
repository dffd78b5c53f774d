/*
 * Stand-in for kotlin's String.toLongOrNull().
 */
package unnamed;

public final class StringParser {
    public static Long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // A null text also returns null here, whereas Kotlin's toLongOrNull cannot be called
            // on null.
            return null;
        }
    }
}
