/*
 * Stand-in for the record plugin's StopReason: why a recording ended.
 */
package unnamed;

public enum RecorderState {
    STOP
}
