/*
 * Runs the viewer side of a WebRTC remote-control session. It builds a peer connection with
 * receive-only video and three data channels, sends its offer through Signaling, and takes the
 * answer and remote ICE candidates through onAnswer and onRemoteIce. Frames pass through a proxy
 * sink that stamps their arrival before forwarding them to whatever sink attach set. Host messages
 * on ctl and mouse update the shared view StateFlow, answer pings, and trigger a PBKDF2/HMAC
 * password proof bound to both DTLS fingerprints, while file-channel messages go to extras.files.
 * close sets the closed flag that silences loss callbacks before stopping timers and disposing the
 * connection.
 */
package com.galvotec.remote

import android.os.SystemClock
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Heurística para detectar si el cursor remoto es el cursor de texto ("I"):
 * un glifo estrecho y alto (<=13 px de ancho, al menos 12 px de alto y como
 * mínimo el doble de alto que de ancho). Aislamos sus píxeles visibles y
 * juzgamos por la forma.
 */
internal fun isTextCursor(rgba: ByteArray, w: Int, h: Int, hx: Int, hy: Int): Boolean {
    // The bounding box of visible pixels starts inverted, so the first visible pixel sets all four
    // edges; maxX staying -1 means no pixel passed.
    var minX = w; var minY = h; var maxX = -1; var maxY = -1
    for (y in 0 until h) for (x in 0 until w) {
        // Alpha is byte 3 of each 4-byte pixel, and an unsigned alpha of 40 or less counts as
        // transparent; only alpha is read, so the caller's R/B swap doesn't matter.
        if ((rgba[(y * w + x) * 4 + 3].toInt() and 0xFF) <= 40) continue
        if (x < minX) minX = x; if (x > maxX) maxX = x
        if (y < minY) minY = y; if (y > maxY) maxY = y
    }
    if (maxX < 0) return false                       // cursor invisible
    val bw = maxX - minX + 1; val bh = maxY - minY + 1
    // A 3×16 box passes (16 ≥ 12, 3 ≤ 13, 6 ≤ 16); a 12×12 arrow fails because 24 > 12.
    if (bh < 12 || bw > 13 || bw * 2 > bh) return false        // no es un I alto
    val cx = (minX + maxX) / 2f                                // centrado en la punta
    // The hotspot x must lie within 3 px of the box's centre column; for a box spanning 7..9, cx
    // is 8, so hx 5 is rejected.
    if (Math.abs(hx - cx) > 3f) return false
    // The hotspot y must sit in the middle half of the glyph; for a box spanning 0..15, bh is 16
    // and hy must fall in 4..11.
    return hy >= minY + bh * 0.25f && hy <= maxY - bh * 0.25f  // punta en el alto del glifo
}

/**
 * One live viewer session with a remote host.
 *
 * A watchdog on the inbound frame stream detects stalls (no onFrame for
 * >2.5 s while the host reports media flowing) and asks the host for a
 * keyframe; if frames still don't return within 5 s it reports the
 * session as lost.
 */
@Suppress("TooManyFunctions")
class ViewerSession(
    val sid: String,
    val peerName: String,
    ice: JSONArray?,
    private val signaling: Signaling,
    private val scope: CoroutineScope,
    private val extras: SessionExtras,
    /** Password, null when none was given — auth.req then reports an auth failure. */
    private val password: String?,
    initialFps: Int,
    private val onAuthFailed: (left: Int) -> Unit,
    private val onLost: () -> Unit,
) {
    /**
     * This is the single state the UI observes, and callbacks and coroutines all write it through
     * update, so concurrent changes don't overwrite each other.
     */
    val view = MutableStateFlow(RemoteView(maxFps = initialFps))

    /**
     * Volatile because attach runs from the UI while frames arrive on a WebRTC thread.
     */
    @Volatile private var sink: VideoSink? = null
    private var track: VideoTrack? = null
    /**
     * The proxy stays on the track for the whole session, so swapping or clearing the UI sink
     * never touches the track; each frame refreshes lastFrameAt for the watchdog.
     */
    private val proxy = VideoSink { f ->
        lastFrameAt = SystemClock.elapsedRealtime()
        sink?.onFrame(f)
    }

    private val pc: PeerConnection
    private val ctl: DataChannel
    private val mouse: DataChannel
    private val file: DataChannel
    /**
     * Holds candidates that arrive before the answer is applied; it is locked together with
     * remoteSet.
     */
    private val pendingIce = mutableListOf<IceCandidate>()
    private var remoteSet = false
    private var pinger: Job? = null
    private var watchdog: Job? = null
    private var lostTimer: Job? = null
    @Volatile private var lastFrameAt = 0L
    private var lastKeyReq = 0L
    /** Host's reported real rate (kbps) — 0 until reported. */
    @Volatile private var hostRealKbps = 0

    init {
        // Local candidates are forwarded to signaling as soon as they are gathered.
        pc = Rtc.factory.createPeerConnection(Rtc.config(ice), object : PcObserver() {
            override fun onIceCandidate(c: IceCandidate) {
                signaling.send(Rtc.iceJson(sid, c))
            }
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState?) {
                when (s) {
                    // A reconnect cancels a pending disconnect timer, so a brief
                    // DISCONNECTED→CONNECTED flip never reports a loss; the route is re-read from
                    // stats each time.
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        lostTimer?.cancel()
                        view.update { it.copy(connected = true) }
                        updateRoute()
                    }
                    // The closed check keeps the teardown started by close() from being reported
                    // as a loss.
                    PeerConnection.PeerConnectionState.FAILED ->
                        if (!closed) onLost()
                    PeerConnection.PeerConnectionState.DISCONNECTED -> {
                        // Grace period before reporting the session as lost.
                        lostTimer?.cancel()
                        // Each new DISCONNECTED replaces the previous timer, so the 4 s are
                        // counted from the latest drop.
                        lostTimer = scope.launch { delay(4000); if (!closed) onLost() }
                    }
                    else -> Unit
                }
            }
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {
                // Only video tracks are kept, and it is the proxy, not the UI sink, that is added
                // to the track.
                val vt = r?.track() as? VideoTrack ?: return
                track = vt
                vt.addSink(proxy)
            }
        })!!
        // Receive-only video + the three channels (ctl, mouse, file).
        pc.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
        )
        ctl = pc.createDataChannel("ctl", DataChannel.Init())
        // Moves are sent unordered with no retransmits, because a lost or late position is
        // superseded by the next one and retrying it would only add lag.
        mouse = pc.createDataChannel("mouse", DataChannel.Init().apply {
            ordered = false; maxRetransmits = 0
        })
        file = pc.createDataChannel("file", DataChannel.Init())
        // ctl and mouse share one observer: only ctl opening starts the pinger and watchdog, host
        // JSON from either goes to onHostMessage, binary buffers are ignored, and runCatching
        // swallows malformed messages.
        listOf(ctl, mouse).forEach { dc ->
            dc.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(p: Long) {}
                override fun onStateChange() {
                    if (dc === ctl && dc.state() == DataChannel.State.OPEN) startPing()
                }
                override fun onMessage(b: DataChannel.Buffer) {
                    if (b.binary) return
                    runCatching { onHostMessage(JSONObject(Rtc.text(b))) }
                }
            })
        }
        // File-channel text messages go to extras.files, which may be null, in which case they are
        // dropped.
        file.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(p: Long) {}
            override fun onStateChange() {}
            override fun onMessage(b: DataChannel.Buffer) {
                if (b.binary) return
                runCatching { extras.files?.onCtl(JSONObject(Rtc.text(b))) }
            }
        })
        // Gives the file-transfer code a way to send JSON on this session's file channel.
        extras.sendFileCtl = { Rtc.sendJson(file, it) }

        // Negotiation runs in scope rather than in the constructor, and the offer SDP goes to the
        // host as rtc.offer tagged with this sid.
        scope.launch {
            val offer = Rtc.createSdp(pc, offer = true)
            Rtc.setDesc(pc, true, offer)
            signaling.send(
                JSONObject().put("t", "rtc.offer").put("sid", sid).put("sdp", offer.description)
            )
        }
    }

    /**
     * Passing null stops frames reaching the UI while the proxy keeps stamping their arrival.
     */
    fun attach(s: VideoSink?) { sink = s }

    /**
     * Setting remoteSet and flushing the queue happen under the same lock, so a candidate from
     * onRemoteIce can't slip in between the flush and the flag.
     */
    fun onAnswer(sdp: String) = scope.launch {
        Rtc.setDesc(pc, false, SessionDescription(SessionDescription.Type.ANSWER, sdp))
        synchronized(pendingIce) { remoteSet = true; pendingIce.forEach { pc.addIceCandidate(it) }; pendingIce.clear() }
    }
    fun onRemoteIce(m: JSONObject) {
        // Messages without a candidate string are dropped.
        if (m.optString("candidate").isBlank()) return
        val c = Rtc.iceFrom(m)
        // Until the answer is set, candidates are queued, because they are only added after a
        // remote description exists.
        synchronized(pendingIce) { if (remoteSet) pc.addIceCandidate(c) else pendingIce.add(c) }
    }

    /**
     * This runs on every ctl OPEN, and any existing watchdog and pinger are cancelled first so a
     * repeated open never leaves two loops running.
     */
    private fun startPing() {
        // Re-assert the chosen output fps, then start the inbound stream
        // watchdog and the pinger.
        Rtc.sendJson(ctl, JSONObject().put("t", "fps.max").put("v", view.value.maxFps))
        watchdog?.cancel()
        watchdog = scope.launch {
            var freezeSince = 0L
            while (isActive && !closed) {
                delay(1000)
                val now = SystemClock.elapsedRealtime()
                // The stream counts as frozen only when it is connected, the host reports more
                // than 30 kbps actually sent, and no frame has arrived for over 2.5 s; a host
                // reporting 30 kbps or less never triggers it.
                val frozen = view.value.connected && hostRealKbps > 30 &&
                    now - lastFrameAt > 2500
                if (frozen) {
                    // Only the first frozen tick asks for a keyframe. With the last frame at t=0
                    // and ticks every 1 s, the request goes out at about 3 s, and onLost fires at
                    // the first tick more than 5 s later (about 9 s) if frames haven't resumed.
                    if (freezeSince == 0L) {
                        freezeSince = now
                        lastKeyReq = now
                        Rtc.sendJson(ctl, JSONObject().put("t", "keyframe"))
                    } else if (now - freezeSince > 5000) {
                        if (!closed) onLost()
                        freezeSince = Long.MAX_VALUE / 2   // stop firing while unwinding
                    }
                } else freezeSince = 0L
            }
        }
        pinger?.cancel()
        pinger = scope.launch {
            while (isActive && !closed) {
                // The timestamp is in fractional milliseconds from nanoTime, so the ts returned in
                // pong is subtracted on the same clock.
                Rtc.sendJson(ctl, JSONObject().put("t", "ping")
                    .put("ts", System.nanoTime() / 1_000_000.0))
                delay(2000)
            }
        }
    }

    private fun onHostMessage(m: JSONObject) {
        when (m.optString("t")) {
            "pong" -> {
                // For example, a ping sent at 1000.0 ms with its pong read at 1042.7 ms gives an
                // RTT of 42, since toInt truncates.
                val rtt = (System.nanoTime() / 1_000_000.0 - m.optDouble("ts")).toInt()
                view.update { it.copy(rttMs = rtt) }
                // Report the measured RTT back to the host.
                Rtc.sendJson(ctl, JSONObject().put("t", "net").put("rtt", rtt))
            }
            "rate" -> {
                // The real rate feeds the watchdog's 30 kbps threshold, while target is only
                // stored for display.
                hostRealKbps = m.optInt("real")
                view.update { it.copy(autoKbps = m.optInt("target")) }
            }
            "cursor" -> view.update { it.copy(
                cursorX = m.optDouble("x", -1.0).toFloat(),
                cursorY = m.optDouble("y", -1.0).toFloat(),
                cursorVisible = m.optBoolean("v", false),
            ) }
            "chat" -> extras.addChat(false, m.optString("text"))
            "clip" -> extras.onRemoteClipboard(m.optString("text"))
            "displays" -> {
                // getJSONArray and getInt throw on missing fields, and the observer's runCatching
                // then drops the whole message.
                val arr = m.getJSONArray("list")
                view.update { it.copy(
                    displays = (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        // Labels are 1-based while ids stay as sent; for example, id 0 at
                        // 1920×1080 becomes "Monitor 1 · 1920×1080".
                        o.getInt("id") to "Monitor ${o.getInt("id") + 1} · ${o.getInt("w")}×${o.getInt("h")}"
                    },
                    activeDisplay = m.optInt("active"),
                ) }
            }
            "auth.req" ->
                sendProof(m.optString("nonce"), m.optString("salt"), m.optInt("iter", 100_000))
            "auth.fail" -> onAuthFailed(m.optInt("left"))
            "cursor.shape" -> runCatching {
                // Bad fields, bad Base64 or a short buffer throw inside this runCatching, which
                // leaves the previous cursor shape in place.
                val w = m.getInt("w"); val h = m.getInt("h")
                val bgra = Base64.decode(m.getString("bgra"), Base64.DEFAULT)
                // The host sends BGRA; ARGB_8888 bitmaps take RGBA byte
                // order — swap R and B.
                var i = 0
                // Bytes 0 and 2 of each whole 4-byte pixel are swapped in place; a trailing
                // partial pixel is left alone.
                while (i <= bgra.size - 4) { val t = bgra[i]; bgra[i] = bgra[i + 2]; bgra[i + 2] = t; i += 4 }
                val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
                // Exactly w*h*4 bytes are copied, so an array shorter than that throws and the
                // shape is dropped.
                bmp.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(bgra, 0, w * h * 4))
                val hx = m.optInt("hx"); val hy = m.optInt("hy")
                view.update { it.copy(cursorShape = bmp, cursorHotX = hx, cursorHotY = hy,
                    cursorIsText = isTextCursor(bgra, w, h, hx, hy)) }
            }
            "devinfo" -> extras.info.value = m
        }
    }

    /**
     * Build + send the proof: derive a key from the typed password with
     * PBKDF2 and MAC the nonce together with the negotiated DTLS
     * fingerprints. CPU-bound → Default dispatcher.
     */
    private fun sendProof(nonce: String, salt: String, iter: Int) {
        // Copying into a local val lets the null check smart-cast for use inside the coroutine.
        val pw = password
        if (pw == null) { onAuthFailed(0); return }   // host requires a password we don't have
        // Salt and iteration count are kept in fields, so a later auth.req without a salt reuses
        // the values from the previous one.
        if (salt.isNotEmpty()) { authSalt = salt; authIter = iter }
        scope.launch(Dispatchers.Default) {
            // Derives a 256-bit key with PBKDF2-HMAC-SHA256 from the password and the
            // Base64-decoded salt.
            val keyBytes = javax.crypto.SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(javax.crypto.spec.PBEKeySpec(
                    pw.toCharArray(), Base64.decode(authSalt, Base64.DEFAULT),
                    authIter, 256)).encoded
            // Extracts the sha-256 fingerprint, whose 95 characters are 32 hex pairs joined by 31
            // colons, and upper-cases it; if none is found, that field adds nothing to the
            // message.
            fun fp(sdp: String?): String =
                Regex("a=fingerprint:sha-256\\s+([0-9A-Fa-f:]{95})")
                    .find(sdp ?: "")?.groupValues?.get(1)?.uppercase() ?: ""
            val rem = fp(pc.remoteDescription?.description)
            val loc = fp(pc.localDescription?.description)
            // Joining nonce, remote fingerprint and local fingerprint with newlines, in that
            // order, ties the MAC to this connection's DTLS fingerprints.
            val msg = "$nonce\n$rem\n$loc"
            val mac = javax.crypto.Mac.getInstance("HmacSHA256")
            mac.init(javax.crypto.spec.SecretKeySpec(keyBytes, "HmacSHA256"))
            val out = mac.doFinal(msg.toByteArray())
            Rtc.sendJson(ctl, JSONObject().put("t", "auth.proof")
                .put("method", "password")
                .put("mac", Base64.encodeToString(out, Base64.NO_WRAP)))
        }
    }

    private var authSalt = ""; private var authIter = 100_000

    /**
     * Volatile because WebRTC callbacks and coroutines read it after close sets it on another
     * thread.
     */
    @Volatile private var closed = false

    /**
     * Walks the stats from transport to the selected candidate pair to its local candidate; a
     * relay candidate shows TURN, and anything else, including a missing entry, shows P2P.
     */
    private fun updateRoute() = pc.getStats { rep ->
        val pair = rep.statsMap.values.firstOrNull { it.type == "transport" }
            ?.members?.get("selectedCandidatePairId") as? String
        val local = (rep.statsMap[pair]?.members?.get("localCandidateId") as? String)
        val type = rep.statsMap[local]?.members?.get("candidateType")
        view.update { it.copy(route = if (type == "relay") "TURN" else "P2P") }
    }

    /**
     * Plain moves go on the lossy mouse channel.
     */
    fun move(x: Float, y: Float) = Rtc.sendJson(mouse, JSONObject().put("t", "mm").put("x", x).put("y", y))
    fun button(b: String, down: Boolean, x: Float, y: Float) {
        // The position goes on the ordered ctl channel just before the button event, so the press
        // lands at (x, y) even if moves on the mouse channel were dropped or reordered.
        Rtc.sendJson(ctl, JSONObject().put("t", "mm").put("x", x).put("y", y))
        Rtc.sendJson(ctl, JSONObject().put("t", "mb").put("b", b).put("d", down))
    }
    /**
     * A click is a press followed by a release, each preceded by its own position message.
     */
    fun click(b: String, x: Float, y: Float) { button(b, true, x, y); button(b, false, x, y) }
    fun wheel(dy: Int) = Rtc.sendJson(ctl, JSONObject().put("t", "mw").put("dx", 0).put("dy", dy))
    fun text(s: String) = Rtc.sendJson(ctl, JSONObject().put("t", "txt").put("s", s))
    fun key(code: String) {
        // Key down and key up are sent with only the code, leaving the key text empty.
        Rtc.sendJson(ctl, JSONObject().put("t", "kb").put("code", code).put("key", "").put("d", true))
        Rtc.sendJson(ctl, JSONObject().put("t", "kb").put("code", code).put("key", "").put("d", false))
    }
    fun setMaxFps(v: Int) {
        // The local state is updated first, and startPing re-sends view.value.maxFps each time ctl
        // opens, so the chosen value survives a channel reopen.
        view.update { it.copy(maxFps = v) }
        Rtc.sendJson(ctl, JSONObject().put("t", "fps.max").put("v", v))
    }
    fun selectDisplay(id: Int) = Rtc.sendJson(ctl, JSONObject().put("t", "display.select").put("id", id))
    fun quality(p: String) = Rtc.sendJson(ctl, JSONObject().put("t", "quality").put("profile", p))
    fun sendChat(text: String) {
        // Text is trimmed and capped at 4000 characters, and whitespace-only text is never sent.
        val t = text.trim().take(4000)
        if (t.isEmpty()) return
        val id = System.nanoTime().toString(36)
        Rtc.sendJson(ctl, JSONObject().put("t", "chat")
            .put("id", id).put("text", t).put("ts", System.currentTimeMillis()))
        // The message is added locally as the user's own chat line only after the send call.
        extras.addChat(true, t)
    }
    fun sendClipboard(text: String) {
        if (text.isNotEmpty())
            // Clipboard text is cut to 524 288 characters.
            Rtc.sendJson(ctl, JSONObject().put("t", "clip").put("text", text.take(512 * 1024)))
    }
    fun requestInfo() = Rtc.sendJson(ctl, JSONObject().put("t", "devinfo.get"))

    fun close() {
        closed = true                    // silences disconnect → onLost cascades
        // The jobs are cancelled only after closed is set, so any loop that wakes in between sees
        // closed and exits.
        pinger?.cancel(); watchdog?.cancel(); lostTimer?.cancel()
        // Each teardown step is wrapped in runCatching so that one failing doesn't skip the
        // dispose.
        runCatching { attach(null) }
        runCatching { pc.dispose() }
    }
}
