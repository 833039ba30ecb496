package com.galvotec.remote

import android.content.ClipboardManager
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Build
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper

/**
 * El lado anfitrión de una sesión: responde al offer del visor (también al nuevo de una
 * reconexión), comparte la captura de pantalla como pista de video y atiende los canales del
 * visor: ctl (ping, fps, chat, portapapeles, devinfo y la entrada, que ejecuta ControlService),
 * mouse (movimientos) y file (control de archivos).
 */
class HostShare(
    private val app: App,
    val sid: String,
    projection: Intent,
    private var ice: JSONArray?,
    private val sig: Signaling,
    private val scope: CoroutineScope,
    private val extras: SessionExtras,
    private val onError: (String) -> Unit,
    private val onLost: () -> Unit,
) {
    private val screen = app.resources.displayMetrics
    private val capturer = ScreenCapturerAndroid(projection, object : MediaProjection.Callback() {
        override fun onStop() { if (!closed) onError("Se detuvo la captura de pantalla") }
    })
    private val helper = SurfaceTextureHelper.create("captura", Rtc.egl.eglBaseContext)
    private val source = Rtc.factory.createVideoSource(true)
    private val track = Rtc.factory.createVideoTrack("pantalla", source)
    @Volatile private var pc: PeerConnection? = null
    @Volatile private var ctl: DataChannel? = null
    private val pendingIce = mutableListOf<IceCandidate>()
    private var remoteSet = false
    @Volatile private var closed = false
    // Último texto compartido en uno u otro sentido: solo un texto nuevo del portapapeles se envía.
    @Volatile private var lastClip = ""
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(app)?.toString()
        if (!text.isNullOrEmpty() && text != lastClip) { lastClip = text; send(JSONObject().put("t", "clip").put("text", text.take(512 * 1024))) }
    }

    init {
        capturer.initialize(helper, app, source.capturerObserver)
        capturer.startCapture(screen.widthPixels, screen.heightPixels, 30)
        clipboard.addPrimaryClipChangedListener(clipListener)
    }

    fun updateIce(ice: JSONArray?) { this.ice = ice }

    /** Offer del visor: conexión nueva con la pista de pantalla, answer y los ICE que esperaban. */
    fun onOffer(sdp: String) = scope.launch {
        try {
            synchronized(pendingIce) { remoteSet = false }
            pc?.dispose()
            val p = Rtc.factory.createPeerConnection(Rtc.config(ice), Observer())!!
            pc = p
            p.addTrack(track, listOf("pantalla"))
            Rtc.setDesc(p, false, SessionDescription(SessionDescription.Type.OFFER, sdp))
            val answer = Rtc.createSdp(p, offer = false)
            Rtc.setDesc(p, true, answer)
            sig.send(JSONObject().put("t", "rtc.answer").put("sid", sid).put("sdp", answer.description))
            synchronized(pendingIce) { remoteSet = true; pendingIce.forEach { p.addIceCandidate(it) }; pendingIce.clear() }
        } catch (e: Exception) {
            if (!closed) onError(e.message ?: "Error de conexión")
        }
    }

    fun onRemoteIce(m: JSONObject) {
        if (m.optString("candidate").isBlank()) return
        val c = Rtc.iceFrom(m)
        synchronized(pendingIce) { if (remoteSet) pc?.addIceCandidate(c) else pendingIce.add(c) }
    }

    fun sendChat(text: String) {
        val t = text.trim().take(4000)
        if (t.isEmpty()) return
        send(JSONObject().put("t", "chat").put("id", System.nanoTime().toString(36)).put("text", t)
            .put("ts", System.currentTimeMillis()))
        extras.addChat(true, t)
    }

    fun close() {
        closed = true
        clipboard.removePrimaryClipChangedListener(clipListener)
        runCatching { capturer.stopCapture() }
        capturer.dispose()
        pc?.dispose()
        source.dispose()
        helper.dispose()
    }

    private fun send(m: JSONObject) { ctl?.let { Rtc.sendJson(it, m) } }

    private fun onViewerMessage(m: JSONObject) {
        when (m.optString("t")) {
            "ping" -> send(JSONObject().put("t", "pong").put("ts", m.opt("ts")))
            "fps.max" -> capturer.changeCaptureFormat(screen.widthPixels, screen.heightPixels, m.optInt("v", 30).coerceIn(1, 60))
            "chat" -> extras.addChat(false, m.optString("text"))
            "clip" -> { lastClip = m.optString("text"); extras.onRemoteClipboard(lastClip) }
            "devinfo.get" -> send(JSONObject().put("t", "devinfo").put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("android", Build.VERSION.RELEASE).put("screen", "${screen.widthPixels}×${screen.heightPixels}")
                .put("ips", JSONArray(ips())))
            "mm", "mb", "mw", "txt", "kb" -> ControlService.input(m)
        }
    }

    private fun ips(): List<String> = NetworkInterface.getNetworkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }.filter { !it.isLoopbackAddress }.map { it.hostAddress.substringBefore('%') }

    private inner class Observer : PcObserver() {
        override fun onIceCandidate(c: IceCandidate) { sig.send(Rtc.iceJson(sid, c)) }
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState?) {
            if ((s == PeerConnection.PeerConnectionState.DISCONNECTED || s == PeerConnection.PeerConnectionState.FAILED) && !closed) onLost()
        }
        override fun onDataChannel(dc: DataChannel) {
            dc.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(p: Long) {}
                override fun onStateChange() {}
                override fun onMessage(b: DataChannel.Buffer) {
                    if (b.binary) return
                    val m = runCatching { JSONObject(Rtc.text(b)) }.getOrNull() ?: return
                    if (dc.label() == "file") extras.files?.onCtl(m) else onViewerMessage(m)
                }
            })
            when (dc.label()) {
                "ctl" -> {
                    ctl = dc
                    // Una sola pantalla: la del teléfono.
                    send(JSONObject().put("t", "displays").put("active", 0).put("list", JSONArray().put(
                        JSONObject().put("id", 0).put("w", screen.widthPixels).put("h", screen.heightPixels))))
                }
                "file" -> extras.sendFileCtl = { Rtc.sendJson(dc, it) }
            }
        }
    }
}
