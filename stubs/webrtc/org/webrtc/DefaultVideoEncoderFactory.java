/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native code cannot load on a JVM.
 * Codecs are device parts: frames travel as they are.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) { }
}
