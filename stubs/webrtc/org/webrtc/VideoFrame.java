/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native code cannot load on a JVM.
 * VideoFrame: capture is a device part, so a frame carries its size, rotation and time, no pixels.
 */
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(int width, int height, int rotation, long timestampNs) {
        this.width = width; this.height = height; this.rotation = rotation; this.timestampNs = timestampNs;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getRotation() { return rotation; }

    public long getTimestampNs() { return timestampNs; }
}
