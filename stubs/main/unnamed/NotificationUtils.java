/*
 * Stand-in for kotlin's createFailure (a failed kotlin.Result) and an outlined string join.
 */
package unnamed;

import kotlin.Result;

public final class NotificationUtils {
    public static Object toFailure(Throwable exception) {
        return Result.constructor_impl(new Result.Failure(exception));
    }

    public static String joinWith(String first, String separator, String second) {
        return first + separator + second;
    }
}
