/*
 * Sets up one process-wide WebRTC factory with a shared EGL context, builds peer connection
 * settings from a JSON list of ICE servers, turns ICE candidates into and out of JSON signaling
 * messages, and moves JSON text over data channels. It also wraps the callback-based SDP create
 * and set calls as suspending functions. init must run before egl or factory are read.
 */
package com.galvotec.remote

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** Utilidades WebRTC ultracortas. */
object Rtc {
    lateinit var egl: EglBase private set
    lateinit var factory: PeerConnectionFactory private set

    fun init(ctx: Context) {
        // Repeat calls return here, so init runs only once. egl is assigned before factory, so
        // this one check covers both.
        if (::factory.isInitialized) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions())
        egl = EglBase.create()
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    fun config(ice: JSONArray?): PeerConnection.RTCConfiguration {
        val servers = mutableListOf<PeerConnection.IceServer>()
        // A null array gives zero passes, which yields a configuration with no ICE servers.
        for (i in 0 until (ice?.length() ?: 0)) {
            val e = ice!!.getJSONObject(i)
            val urls = e.getJSONArray("urls").let { a -> (0 until a.length()).map { a.getString(it) } }
            val b = PeerConnection.IceServer.builder(urls)
            // If an entry has "username", it must also have "credential", or getString throws a
            // JSONException.
            if (e.has("username")) b.setUsername(e.getString("username")).setPassword(e.getString("credential"))
            servers.add(b.createIceServer())
        }
        return PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        }
    }

    /**
     * Builds a message of type "rtc.ice" tagged with the session id. iceFrom reads back the same
     * field names.
     */
    fun iceJson(sid: String, c: IceCandidate) = JSONObject()
        .put("t", "rtc.ice").put("sid", sid).put("candidate", c.sdp)
        .put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)

    /**
     * A missing sdpMid becomes "0" and a missing index becomes 0, but a missing "candidate"
     * throws.
     */
    fun iceFrom(m: JSONObject) =
        IceCandidate(m.optString("sdpMid", "0"), m.optInt("sdpMLineIndex", 0), m.getString("candidate"))

    fun sendJson(dc: DataChannel, o: JSONObject) = with(dc) {
        // If the channel is not OPEN, the message is dropped without any error. The false flag
        // sends it as text, not binary.
        if (state() == DataChannel.State.OPEN) send(DataChannel.Buffer(ByteBuffer.wrap(o.toString().toByteArray()), false))
    }

    fun text(buf: DataChannel.Buffer): String = with(buf) {
        // Consumes the remaining bytes and advances the buffer position, so a second call on the
        // same buffer returns an empty string. The bytes are decoded as UTF-8.
        val b = ByteArray(data.remaining()); data.get(b); String(b)
    }

    suspend fun createSdp(pc: PeerConnection, offer: Boolean, constraints: MediaConstraints = MediaConstraints()): SessionDescription =
        with(pc) { suspendCoroutine { cont ->
            val obs = object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription) = cont.resume(d)
                // Only creation is awaited here, so the set callbacks do nothing.
                override fun onSetSuccess() {}; override fun onCreateFailure(e: String) = cont.resumeWithException(IllegalStateException(e)); override fun onSetFailure(e: String) {}
            }
            if (offer) createOffer(obs, constraints) else createAnswer(obs, constraints)
        } }

    suspend fun setDesc(pc: PeerConnection, local: Boolean, d: SessionDescription) = with(pc) { suspendCoroutine<Unit> { cont ->
        val obs = object : SdpObserver {
            override fun onSetSuccess() = cont.resume(Unit)
            override fun onCreateSuccess(d: SessionDescription) {}; override fun onCreateFailure(e: String) {}
            // A failure resumes the caller with an exception. The create callbacks are unused in
            // this observer.
            override fun onSetFailure(e: String) = cont.resumeWithException(IllegalStateException(e))
        }
        if (local) setLocalDescription(obs, d) else setRemoteDescription(obs, d)
    } }
}
