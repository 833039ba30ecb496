/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native code cannot load on a JVM.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
