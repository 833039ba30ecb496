/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native code cannot load on a JVM.
 * SurfaceViewRenderer: rendering is a device part, so it draws nothing; it takes frames as a
 * VideoSink and reports the first frame and each new frame size to its RendererEvents.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private int width = -1;
    private int height = -1;
    private int rotation = -1;

    public SurfaceViewRenderer(Context context) { super(context); }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) { this.events = events; }

    public void setScalingType(RendererCommon.ScalingType scalingType) { }

    public void setEnableHardwareScaler(boolean enabled) { }

    public synchronized void release() { events = null; }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (events == null) return;
        if (width < 0) events.onFirstFrameRendered();
        if (frame.getWidth() != width || frame.getHeight() != height || frame.getRotation() != rotation) {
            width = frame.getWidth();
            height = frame.getHeight();
            rotation = frame.getRotation();
            events.onFrameResolutionChanged(width, height, rotation);
        }
    }
}
