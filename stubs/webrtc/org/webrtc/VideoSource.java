/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native code cannot load on a JVM.
 * VideoSource: what its capturer captures goes to the tracks made from it.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver observer = frame -> {
        for (VideoTrack t : tracks) t.deliver(frame);
    };

    void addTrack(VideoTrack track) { tracks.add(track); }

    public CapturerObserver getCapturerObserver() { return observer; }

    public void dispose() { tracks.clear(); }
}
