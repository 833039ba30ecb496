/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native code cannot load on a JVM.
 * ScreenCapturerAndroid: screen capture is a device part, so it produces frames of the requested
 * (screen) size at the requested rate, on its own thread, until stopped.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScreenCapturerAndroid {
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "screen-capture-stand-in"); t.setDaemon(true); return t;
    });
    private CapturerObserver observer;
    private ScheduledFuture<?> task;
    private int width;
    private int height;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback callback) { }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }

    public synchronized void startCapture(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        if (task != null) task.cancel(false);
        task = timer.scheduleAtFixedRate(() -> observer.onFrameCaptured(new VideoFrame(this.width, this.height, 0, System.nanoTime())),
                0, 1000 / Math.max(1, fps), TimeUnit.MILLISECONDS);
    }

    public synchronized void changeCaptureFormat(int width, int height, int fps) {
        if (task != null) startCapture(width, height, fps);
    }

    public synchronized void stopCapture() {
        if (task != null) task.cancel(false);
        task = null;
    }

    public void dispose() { stopCapture(); }
}
