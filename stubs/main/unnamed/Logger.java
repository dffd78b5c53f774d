/*
 * Stand-in for kotlin's error(message): throws IllegalStateException.
 */
package unnamed;

public final class Logger {
    public static Object fail(String message) {
        throw new IllegalStateException(message);
    }
}
