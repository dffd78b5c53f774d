/*
 * Stand-in for the record plugin's recording environment dispose(): frees what a session holds.
 */
package unnamed;

public interface Releasable {
    void release();
}
