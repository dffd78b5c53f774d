/*
 * Stand-in for Google Play services Tasks' OnCompleteListener: told once when a Task completes,
 * whether it succeeded or not.
 */
package unnamed;

public interface SuccessListener {
    void onSuccess(Task task);
}
