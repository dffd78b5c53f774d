/*
 * Stand-in for Google Play services Tasks' OnFailureListener: told the exception a Task failed with.
 */
package unnamed;

public interface ErrorListener {
    void onFailure(Exception e);
}
