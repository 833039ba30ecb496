/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native code cannot load on a JVM.
 * EglBase: there is no GPU context here; the context is a plain token handed around.
 */
package org.webrtc;

public interface EglBase {
    interface Context { }

    Context getEglBaseContext();

    static EglBase create() {
        Context context = new Context() { };
        return () -> context;
    }
}
