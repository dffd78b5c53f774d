/*
 * Stand-in for kotlin.Result from the Kotlin standard library, under the Java-callable names the
 * code uses (the real class names these statics constructor-impl, box-impl and so on). A result is
 * the value itself, or a Failure holding the Throwable.
 */
package kotlin;

import java.io.Serializable;

public final class Result {
    public final Object value;

    private Result(Object value) {
        this.value = value;
    }

    public static Object constructor_impl(Object value) {
        return value;
    }

    public static Result box_impl(Object value) {
        return new Result(value);
    }

    public static boolean isFailure_impl(Object value) {
        return value instanceof Failure;
    }

    public static boolean isSuccess_impl(Object value) {
        return !(value instanceof Failure);
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
