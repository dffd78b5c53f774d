/*
 * Stand-in for webrtc's org.webrtc.VideoSource. Its static b is the R8-renamed frame lambda of
 * setVideoProcessor, which hands each processed frame to the source's track (the native
 * onFrameCaptured); here the track is the sink the source was built with.
 */
package org.webrtc;

public class VideoSource {
    public final VideoSink track;

    public VideoSource(VideoSink track) {
        this.track = track;
    }

    public static void b(VideoSource source, VideoFrame frame) {
        source.track.onFrame(frame);
    }
}
