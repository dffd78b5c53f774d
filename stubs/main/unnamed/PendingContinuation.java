/*
 * Stand-in for the kotlin Function1<Result<T>, Unit> callback of the google_sign_in_android pigeon
 * API: resumed once with a boxed kotlin.Result.
 */
package unnamed;

public interface PendingContinuation {
    void resume(Object result);
}
