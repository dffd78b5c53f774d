/*
 * Stand-in for webrtc's org.webrtc.VideoSink (used by flutter_webrtc): a consumer of video frames.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
