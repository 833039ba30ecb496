/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native code cannot load on a JVM.
 * PeerConnection: two of them really connect on this machine. Each one listens on a loopback TCP
 * port that its ICE candidate carries; the offerer connects to the answerer's candidate and both
 * check that the other side holds the fingerprint its SDP announced. Data channel messages (by
 * label) and video frames then travel over that socket.
 */
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the WebRTC library, the RTC configuration, ICE servers and media constraints are ignored,
 * and no STUN or TURN is used. The fingerprint is 32 random bytes rather than a certificate hash.
 * Only the offerer dials, once its local offer, the remote answer and a remote candidate are all
 * set. A dropped link turns DISCONNECTED, then FAILED after a fixed delay.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        void onConnectionChange(PeerConnectionState newState);
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onDataChannel(DataChannel dataChannel);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls; this.username = username; this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    // Wire frames after the handshake.
    private static final int OPEN = 1, MESSAGE = 2, FRAME = 3;
    // How long a dropped link stays DISCONNECTED before it is FAILED.
    private static final long FAIL_AFTER_MS = 10_000;
    private static final Pattern FINGERPRINT = Pattern.compile("a=fingerprint:sha-256 ([0-9A-F:]{95})");
    static final ExecutorService worker = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "webrtc-stand-in"); t.setDaemon(true); return t;
    });
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "webrtc-stand-in-timer"); t.setDaemon(true); return t;
    });

    private final Observer observer;
    private final String fingerprint;
    private final long sessionId;
    // In creation order, as the link announces them: the answerer learns of ctl before mouse and file.
    private final Map<String, DataChannel> channels = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<VideoTrack> sending = new CopyOnWriteArrayList<>();
    private final VideoSink sender = this::sendFrame;
    private volatile boolean receivesVideo;
    private volatile VideoTrack remoteTrack;
    private volatile SessionDescription local;
    private volatile SessionDescription remote;
    private volatile IceCandidate remoteCandidate;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;
    private ServerSocket listener;
    private Socket socket;
    private DataOutputStream out;
    private boolean connecting;
    private boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        SecureRandom random = new SecureRandom();
        byte[] fp = new byte[32];
        random.nextBytes(fp);
        StringBuilder s = new StringBuilder();
        for (byte b : fp) s.append(s.length() == 0 ? "" : ":").append(String.format("%02X", b));
        fingerprint = s.toString();
        sessionId = random.nextLong() & Long.MAX_VALUE;
    }

    public void createOffer(SdpObserver o, MediaConstraints constraints) {
        worker.execute(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver o, MediaConstraints constraints) {
        worker.execute(() -> {
            if (remote == null) o.onCreateFailure("no remote offer");
            else o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        });
    }

    private String sdp() {
        StringBuilder s = new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
        // Unlike the library's SDP, this has no ICE credentials, codecs or candidates: just one
        // video section (sendonly if any track was added, else recvonly) and one data section.
        if (!sending.isEmpty() || receivesVideo)
            s.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=").append(sending.isEmpty() ? "recvonly" : "sendonly").append("\r\n");
        return s.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n").toString();
    }

    private static String fingerprintOf(SessionDescription d) {
        Matcher m = FINGERPRINT.matcher(d == null ? "" : d.description);
        return m.find() ? m.group(1) : null;
    }

    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        worker.execute(() -> {
            int port;
            synchronized (this) {
                if (disposed) { o.onSetFailure("closed"); return; }
                local = d;
                try {
                    if (listener == null) {
                        // The library gathers candidates from network interfaces and ICE servers;
                        // here the only candidate is this loopback port, announced once, after
                        // onSetSuccess.
                        listener = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
                        worker.execute(this::acceptLoop);
                    }
                } catch (IOException e) { o.onSetFailure(e.getMessage()); return; }
                port = listener.getLocalPort();
            }
            o.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 tcp 2122260223 127.0.0.1 " + port + " typ host tcptype passive"));
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) {
        worker.execute(() -> {
            if (fingerprintOf(d) == null) { o.onSetFailure("SDP without a sha-256 fingerprint"); return; }
            remote = d;
            if (receivesVideo && remoteTrack == null && d.description.contains("a=sendonly")) {
                VideoTrack track = new VideoTrack();
                remoteTrack = track;
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
            }
            o.onSetSuccess();
            maybeConnect();
        });
    }

    public SessionDescription getLocalDescription() { return local; }

    public SessionDescription getRemoteDescription() { return remote; }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null) return false;
        // Unlike the library, which tries each candidate it gets, only the first is kept and later
        // ones are accepted but unused.
        if (remoteCandidate == null) remoteCandidate = candidate;
        maybeConnect();
        return true;
    }

    /**
     * Init is ignored, and the channel opens at once if the link is up, with no negotiation;
     * otherwise run opens it later. A repeated label replaces the earlier channel in the map.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel dc = new DataChannel(label, this);
        channels.put(label, dc);
        if (write(OPEN, label, null, false)) dc.setState(DataChannel.State.OPEN);
        return dc;
    }

    /**
     * The returned transceiver holds nothing; the only effect is that a video transceiver that is
     * not SEND_ONLY makes this side ask to receive video.
     */
    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && init.direction != RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
            receivesVideo = true;
        return new RtpTransceiver();
    }

    /**
     * Unlike the library, this returns no RtpSender and drops non-video tracks.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (!(track instanceof VideoTrack)) return;
        sending.add((VideoTrack) track);
        ((VideoTrack) track).addSink(sender);
    }

    /** Reports the selected candidate pair of the live link (nothing before it is up). */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Unlike the library's full report, only these four entries with fixed ids are given, and
        // only while CONNECTED.
        worker.execute(() -> {
            Map<String, RTCStats> m = new HashMap<>();
            Socket s;
            synchronized (this) { s = socket; }
            if (s != null && state == PeerConnectionState.CONNECTED) {
                m.put("T01", stats("transport", "selectedCandidatePairId", "CP01"));
                m.put("CP01", stats("candidate-pair", "localCandidateId", "IL01", "remoteCandidateId", "IR01", "state", "succeeded"));
                m.put("IL01", stats("local-candidate", "candidateType", "host", "protocol", "tcp",
                        "address", s.getLocalAddress().getHostAddress(), "port", s.getLocalPort()));
                m.put("IR01", stats("remote-candidate", "candidateType", "host", "protocol", "tcp",
                        "address", s.getInetAddress().getHostAddress(), "port", s.getPort()));
            }
            callback.onStatsDelivered(new RTCStatsReport(m));
        });
    }

    private static RTCStats stats(String type, Object... kv) {
        Map<String, Object> members = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) members.put((String) kv[i], kv[i + 1]);
        return new RTCStats(type, members);
    }

    public void dispose() {
        synchronized (this) {
            if (disposed) return;
            disposed = true;
            state = PeerConnectionState.CLOSED;
            close(listener);
            close(socket);
            out = null;
        }
        for (VideoTrack t : sending) t.removeSink(sender);
        for (DataChannel dc : List.copyOf(channels.values())) dc.setStateQuietly(DataChannel.State.CLOSED);
    }

    // ---- transport ----

    private synchronized void maybeConnect() {
        if (disposed || connecting || socket != null || local == null || remote == null || remoteCandidate == null
                || local.type != SessionDescription.Type.OFFER) return;
        connecting = true;
        setState(PeerConnectionState.CONNECTING);
        worker.execute(this::connect);
    }

    /** Offerer: connects to the answerer's candidate and proves both fingerprints. */
    private void connect() {
        String[] c = remoteCandidate.sdp.split(" ");
        Socket s = null;
        try {
            s = new Socket(c[4], Integer.parseInt(c[5]));
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            o.writeUTF(fingerprint);
            o.writeUTF(String.valueOf(fingerprintOf(remote)));
            o.flush();
            if (!"OK".equals(in.readUTF())) throw new IOException("fingerprint mismatch");
            run(s, in, o);
        } catch (IOException | RuntimeException e) {
            close(s);
            if (!isDisposed()) setState(PeerConnectionState.FAILED);
        }
    }

    /** Answerer: takes the first connection that holds the fingerprints of both SDPs. */
    private void acceptLoop() {
        ServerSocket l;
        synchronized (this) { l = listener; }
        while (!isDisposed()) {
            Socket s = null;
            try {
                s = l.accept();
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                String theirs = in.readUTF(), mine = in.readUTF();
                boolean ok = fingerprint.equals(mine) && theirs.equals(fingerprintOf(remote));
                o.writeUTF(ok ? "OK" : "NO");
                o.flush();
                if (ok) { close(l); run(s, in, o); return; }
                close(s);
            } catch (IOException e) {
                close(s);
                if (l.isClosed()) return;
            }
        }
    }

    private synchronized boolean isDisposed() { return disposed; }

    private void run(Socket s, DataInputStream in, DataOutputStream o) {
        List<Entry<String, DataChannel>> mine;
        synchronized (this) {
            if (disposed) { close(s); return; }
            socket = s;
            out = o;
            mine = new ArrayList<>(channels.entrySet());
        }
        try { s.setTcpNoDelay(true); } catch (IOException ignored) { }
        setState(PeerConnectionState.CONNECTED);
        for (Entry<String, DataChannel> e : mine)
            if (write(OPEN, e.getKey(), null, false)) e.getValue().setState(DataChannel.State.OPEN);
        try {
            while (true) {
                int type = in.readByte();
                if (type == OPEN) {
                    DataChannel dc = new DataChannel(in.readUTF(), this);
                    channels.put(dc.label(), dc);
                    dc.setStateQuietly(DataChannel.State.OPEN);
                    observer.onDataChannel(dc);
                } else if (type == MESSAGE) {
                    String label = in.readUTF();
                    boolean binary = in.readBoolean();
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    DataChannel dc = channels.get(label);
                    if (dc != null && !isDisposed()) dc.deliver(new DataChannel.Buffer(ByteBuffer.wrap(b), binary));
                } else if (type == FRAME) {
                    VideoFrame f = new VideoFrame(in.readInt(), in.readInt(), in.readInt(), in.readLong());
                    VideoTrack t = remoteTrack;
                    if (t != null && !isDisposed()) t.deliver(f);
                } else throw new IOException("bad frame " + type);
            }
        } catch (IOException e) {
            lost();
        }
    }

    private void lost() {
        synchronized (this) {
            if (disposed) return;
            out = null;
            close(socket);
        }
        for (DataChannel dc : List.copyOf(channels.values())) dc.setState(DataChannel.State.CLOSED);
        setState(PeerConnectionState.DISCONNECTED);
        timer.schedule(() -> {
            if (!isDisposed() && state == PeerConnectionState.DISCONNECTED) setState(PeerConnectionState.FAILED);
        }, FAIL_AFTER_MS, TimeUnit.MILLISECONDS);
    }

    boolean sendMessage(String label, ByteBuffer data, boolean binary) {
        byte[] b = new byte[data.remaining()];
        data.get(b);
        return write(MESSAGE, label, b, binary);
    }

    private synchronized boolean write(int type, String label, byte[] data, boolean binary) {
        if (out == null) return false;
        try {
            out.writeByte(type);
            out.writeUTF(label);
            if (type == MESSAGE) { out.writeBoolean(binary); out.writeInt(data.length); out.write(data); }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized void sendFrame(VideoFrame f) {
        if (out == null) return;
        try {
            out.writeByte(FRAME);
            out.writeInt(f.getWidth());
            out.writeInt(f.getHeight());
            out.writeInt(f.getRotation());
            out.writeLong(f.getTimestampNs());
            out.flush();
        } catch (IOException ignored) {
            // the reader notices the broken link
        }
    }

    private void setState(PeerConnectionState s) {
        synchronized (this) {
            if (disposed || state == s) return;
            state = s;
        }
        observer.onConnectionChange(s);
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }
}
