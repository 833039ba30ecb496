/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native code cannot load on a JVM.
 * DataChannel: messages go to the other side's channel of the same label over PeerConnection's link.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Sends through its PeerConnection's link, keyed by label; unlike the WebRTC library, it never
 * calls onBufferedAmountChange, and the Init options have no effect.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    private final String label;
    private final PeerConnection pc;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(String label, PeerConnection pc) { this.label = label; this.pc = pc; }

    public String label() { return label; }

    public State state() { return state; }

    public void registerObserver(Observer observer) { this.observer = observer; }

    public boolean send(Buffer buffer) { return state == State.OPEN && pc.sendMessage(label, buffer.data, buffer.binary); }

    void setStateQuietly(State s) { state = s; }

    void setState(State s) {
        state = s;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }

    void deliver(Buffer b) {
        Observer o = observer;
        if (o != null) o.onMessage(b);
    }
}
