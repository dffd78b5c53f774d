/*
 * Stand-in for a library result callback (kotlin Function1 shape) that receives one result value.
 */
package unnamed;

public interface Listener {
    void onResult(Object value);
}
