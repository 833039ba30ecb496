package com.galvotec.remote

import android.content.Intent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Orquestador de sesiones: mensajes de señalización + estado de la UI + ciclo de vida de la sesión. */
class Sessions(private val app: App) {
    private val sig get() = app.signaling
    val ui = MutableStateFlow<Ui>(Ui.Idle)
    // Mensajes ya traducidos para mostrar (connect.result fallido, session.ended, reconexión).
    val notice = MutableStateFlow<String?>(null)

    // Reconexión automática: si se cae la conexión, la UI avisa y se reintenta sola hasta 60 s,
    // sin que el usuario vuelva a pedir la sesión.
    val reconnecting = MutableStateFlow(false)
    private var lastIce: JSONArray? = null
    private var reconnectJob: Job? = null
    private var hostWaitJob: Job? = null
    private var peerOnline = true
    private var lastAttempt = 0L
    var fps = 60
    private var password: String? = null; private var rid: String? = null
    private var projection: Intent? = null; private var hostSid: String? = null; private var host: HostShare? = null
    // Historial de sesiones: se pide al servidor al conectar y tras cada sesión.
    val history = MutableStateFlow<List<JSONObject>>(emptyList())
    // Extras de la sesión (transferencia de archivos): se crea al iniciar la sesión y se libera en cleanup.
    var extras: SessionExtras? = null
        private set

    fun listen() {
        // runCatching keeps a malformed message, such as one whose getString throws, from ending
        // the collector and stopping all later messages.
        app.scope.launch { sig.messages.collect { runCatching { onMessage(it) } } }
        // Pedir el historial al conectar (y al reconectar tras corte).
        app.scope.launch {
            sig.state.collect { if (it == SigState.ONLINE) sig.send(JSONObject().put("t", "history.get")) }
        }
    }

    // sid de la sesión en vuelo.
    private fun currentSid(): String? = when (val u = ui.value) {
        is Ui.Viewing -> u.session.sid
        is Ui.Hosting -> u.sid
        else -> null
    }

    private fun onMessage(m: JSONObject) {
        val sid = m.optString("sid"); val t = m.optString("t")
        when (t) {
            "connect.incoming" -> if (ui.value != Ui.Idle)
                sig.send(JSONObject().put("t", "connect.reject").put("sid", sid).put("reason", "busy"))
            else ui.value = Ui.Incoming(sid, m.optString("from"), m.optString("fromName"), m.optString("ip"))
            "session.resume" -> {
                // Reconexión: actualizo el ICE; el viewer reintenta ya y el host espera el rtc.offer.
                if (sid != currentSid()) { sig.send(JSONObject().put("t", "session.end").put("sid", sid).put("reason", "error")); return }
                // A resume without an ice array keeps the previous ICE servers.
                lastIce = m.optJSONArray("ice") ?: lastIce
                peerOnline = m.optBoolean("peerOnline", true)
                host?.updateIce(lastIce)
                if (reconnecting.value) tryReconnect()
            }
            "session.peer" -> if (sid == currentSid()) {
                peerOnline = m.optBoolean("online")
                if (peerOnline && reconnecting.value) tryReconnect()      // el otro equipo volvió → reconectar ya
            }
            "session.ready" -> {
                val peer = m.optJSONObject("peer"); lastIce = m.optJSONArray("ice")
                peerOnline = true
                when (m.optString("role")) {
                    "controller" -> {
                        newExtras(sid)
                        val v = newViewer(sid, peer?.optString("name") ?: "")
                        ui.value = Ui.Viewing(v, peer?.optString("remoteId") ?: "")
                    }
                    else -> if (sid == hostSid) {
                        // A host can reach ready without a stored capture intent, and then the
                        // session is ended as an error.
                        val proj = projection ?: run { endLocal("error"); return }   // llegué sin consent: no hay captura
                        newExtras(sid)
                        startHost(sid, proj, lastIce)
                    }
                }
            }
            "relay.ticket" -> if (sid == currentSid()) app.relay.onTicket(m)
            "rtc.answer" -> (ui.value as? Ui.Viewing)?.session?.takeIf { it.sid == sid }?.onAnswer(m.getString("sdp"))
            // Reconexión WebRTC del host: el visor manda un offer nuevo; el host lo atiende igual.
            "rtc.offer" -> if (sid == host?.sid) { hostWaitJob?.cancel(); reconnecting.value = false; host?.onOffer(m.getString("sdp")) }
            "rtc.ice" -> {
                if (sid == host?.sid) host?.onRemoteIce(m)
                (ui.value as? Ui.Viewing)?.session?.takeIf { it.sid == sid }?.onRemoteIce(m)
            }
            "session.ended" -> if ((ui.value as? Ui.Incoming)?.sid == sid
                || (ui.value as? Ui.Viewing)?.session?.sid == sid || sid == hostSid
            ) {
                notice.value = when (m.optString("reason")) {
                    "cancelled" -> "El técnico canceló la solicitud."
                    "peer_offline" -> "Se perdió la conexión con el otro equipo."
                    "timeout" -> "La solicitud caducó."
                    else -> "Sesión terminada."
                }
                cleanup()
            }
            "connect.result" -> if (m.optString("rid") == rid && !m.optBoolean("ok")) {
                ui.value = Ui.Idle
                // An unknown error code is shown as the raw code.
                notice.value = ERRORS[m.optString("code")] ?: m.optString("code")
            }
            "history" -> {
                val arr = m.optJSONArray("items") ?: JSONArray()
                // A non-object item throws, runCatching swallows the error, and the previous
                // history stays as it was.
                history.value = (0 until arr.length()).map { arr.getJSONObject(it) }
            }
        }
    }

    // Extras nuevos para la sesión; los mensajes de control de archivos salen por el canal de los extras.
    private fun newExtras(sid: String) {
        val e = SessionExtras(app)
        e.files = FileTransfers(app, app.relay, sid, app.scope) { msg -> e.sendFileCtl(msg) }
        extras = e
    }

    /**
     * Requires extras to exist. The ready path creates them first, and reconnection reuses the
     * current ones.
     */
    private fun newViewer(sid: String, peerName: String) = ViewerSession(sid, peerName, lastIce, sig, app.scope,
        extras!!, password, fps,
        { left: Int -> notice.value = "Contraseña incorrecta" + if (left > 0) "." else ": se agotaron los intentos." ; endLocal("user") },
        { onViewerLost() })

    // ── Reconexión automática del viewer ──
    private fun onViewerLost() {
        // Repeated loss reports while a retry loop is running are ignored, so only one loop
        // exists.
        if (reconnecting.value || ui.value !is Ui.Viewing) return
        reconnecting.value = true
        reconnectJob?.cancel()
        reconnectJob = app.scope.launch {
            val deadline = System.currentTimeMillis() + 60_000
            while (reconnecting.value && System.currentTimeMillis() < deadline) {
                tryReconnect(); delay(3_000)
            }
            if (reconnecting.value) { notice.value = "No se pudo reconectar en 60 s."; endLocal("timeout") }
        }
    }

    /**
     * Synchronized because the retry loop and the message collector can both call this, and two
     * callers could otherwise both pass the throttle and build two viewers.
     */
    @Synchronized
    private fun tryReconnect() {
        val u = ui.value as? Ui.Viewing ?: return
        if (!peerOnline || sig.state.value != SigState.ONLINE) return
        // Attempts are at least 12 s apart, so the 3 s loop, session.resume and session.peer
        // together start at most one new viewer per 12 s window.
        if (System.currentTimeMillis() - lastAttempt < 12_000) return
        lastAttempt = System.currentTimeMillis()
        // Cierro la sesión muerta y creo una limpia con el mismo sid.
        u.session.close()
        // Reusing the old sid keeps rtc.answer and rtc.ice routed to the new viewer, since they
        // are matched by sid.
        val nv = newViewer(u.session.sid, u.session.peerName)
        ui.value = Ui.Viewing(nv, u.peerId)
        app.scope.launch {
            // A viewer that does not connect within 15 s leaves reconnecting true, so the loop
            // keeps retrying until the 60 s deadline.
            val ok = withTimeoutOrNull(15_000) {
                nv.view.first { it.connected }
            }
            if (ok != null && reconnecting.value) { reconnecting.value = false; notice.value = "Conexión recuperada." }
        }
    }

    fun connect(target: String, unattendedPassword: String? = null, fps: Int = this.fps) {
        this.fps = fps; val t = RemoteIdFmt.normalize(target)
        if (!RemoteIdFmt.isValid(t)) { notice.value = "El ID no es válido."; return }
        // rid is matched against connect.result, so a failure for an older request is ignored. An
        // empty password counts as none, which means attended mode.
        rid = "a" + System.currentTimeMillis(); password = unattendedPassword?.ifEmpty { null }
        val mode = if (password != null) "unattended" else "attended"
        // Requesting is set before the request leaves: an unattended host answers with session.ready
        // at once, and that Viewing state must not be overwritten.
        ui.value = Ui.Requesting(t)
        val sent = sig.send(JSONObject().put("t", "connect.request").put("rid", rid).put("target", t).put("mode", mode))
        if (!sent) { notice.value = "Sin conexión con el servidor."; ui.value = Ui.Idle }
    }

    // Acepta la solicitud entrante con el permiso de captura (MediaProjection) y arranca ShareService.
    fun acceptWithProjection(data: Intent) {
        val inc = ui.value as? Ui.Incoming ?: return
        // hostSid is set here, so the later onProjectionReady knows which sid to accept.
        hostSid = inc.sid; hostPeer = inc.fromName
        ui.value = Ui.Hosting(inc.sid, inc.fromName, false)
        ShareService.start(app, data, inc.fromName)
    }

    // Nombre del otro equipo en la sesión que se hospeda.
    private var hostPeer = ""

    // Captura lista: guardo el intent y acepto la sesión.
    fun onProjectionReady(data: Intent) {
        // The intent is stored before connect.accept goes out, so the session.ready that follows
        // finds it.
        projection = data
        val sid = hostSid ?: return
        sig.send(JSONObject().put("t", "connect.accept").put("sid", sid))
    }

    fun reject() { val inc = ui.value as? Ui.Incoming ?: return
        sig.send(JSONObject().put("t", "connect.reject").put("sid", inc.sid).put("reason", "user")); ui.value = Ui.Idle }

    private fun startHost(sid: String, projection: Intent, ice: JSONArray?) {
        host = HostShare(app, sid, projection, ice, sig, app.scope, extras!!,
            { _: String -> endLocal("error") }, { onHostLost() })
        ControlService.setSessionActive(true)
        ui.value = Ui.Hosting(sid, hostPeer, true)
    }

    // Se cayó la conexión del host: espero hasta 60 s a que el visor mande un offer nuevo; si no, termino.
    private fun onHostLost() {
        // Only one 60 s wait runs at a time, and an incoming rtc.offer cancels it.
        if (hostWaitJob?.isActive == true) return
        reconnecting.value = true
        hostWaitJob = app.scope.launch {
            delay(60_000)
            if (reconnecting.value) { notice.value = "No se pudo reconectar en 60 s."; endLocal("timeout") }
        }
    }

    fun endLocal(reason: String) { val sid = currentSid() ?: return
        sig.send(JSONObject().put("t", "session.end").put("sid", sid)
            .put("reason", if (reason == "error" || reason == "timeout") reason else "user")); cleanup() }

    private fun cleanup() {
        ControlService.setSessionActive(false); reconnecting.value = false
        reconnectJob?.cancel(); hostWaitJob?.cancel()
        (ui.value as? Ui.Viewing)?.session?.close()
        host?.close(); host = null
        extras?.files?.close(); extras = null
        // Read before hostSid is cleared. ShareService is stopped only if this side was hosting.
        val wasIncoming = hostSid != null; hostSid = null; projection = null
        ui.value = Ui.Idle
        if (wasIncoming) ShareService.stop(app)
        sig.send(JSONObject().put("t", "history.get"))   // refrescar historial con la sesión recién cerrada
    }

    fun sendHostChat(text: String): Unit? = host?.sendChat(text)

    companion object {
        val ERRORS = mapOf(
            "offline" to "El equipo no está en línea.", "rejected" to "El usuario rechazó la conexión.",
            "timeout" to "No respondieron a tiempo.", "invalid_id" to "El ID no es válido.",
            "self" to "Ese es tu propio ID.", "blocked" to "Ese equipo está bloqueado.",
            "rate_limited" to "Demasiados intentos. Espera un minuto.",
            "unattended_off" to "Ese equipo no tiene activado el acceso desatendido.")
    }
}
