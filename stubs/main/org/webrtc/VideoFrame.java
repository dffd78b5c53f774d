/*
 * Stand-in for webrtc's org.webrtc.VideoFrame: one captured frame, its pixel buffer, its rotation in
 * degrees and its capture time in nanoseconds.
 */
package org.webrtc;

public final class VideoFrame {
    public final Object buffer;
    public final int rotation;
    public final long timestampNs;

    public VideoFrame(Object buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }
}
