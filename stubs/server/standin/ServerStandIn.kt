/*
 * Stand-in for the remote-support server (registration, signaling and file relay), which is not
 * available here: one Javalin program on one port doing what the app's messages imply.
 * - POST /api/v1/devices/register: checks the signature, gives each key one valid 9-digit ID.
 * - /ws: signs in by signed nonce; routes connect.*, session.*, rtc.*, relay.* and history.get.
 * - /relay?t=token: pairs the two ends of a file transfer and forwards their binary frames.
 * Its licence check always refuses: every code is refused, and a device is only let in once
 * license(id) marks it, which only test code calls.
 */
package standin

import com.galvotec.remote.RemoteIdFmt
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class ServerStandIn(
    /** How long a request waits for the other side to accept. */
    private val requestTimeoutMs: Long = 30_000,
    /** How long a session waits for a side whose signaling dropped. */
    private val peerGraceMs: Long = 60_000,
) {
    private class Device(val key: PublicKey, val name: String)
    private class Conn(val ctx: WsContext, var nonce: String) { var id: String? = null; var admitted = false }
    private class Pending(val rid: String, val from: String, val target: String, val at: Instant) { var timer: ScheduledFuture<*>? = null }
    private class Live(val sid: String, val controller: String, val host: String, val record: JSONObject) {
        val waits = HashMap<String, ScheduledFuture<*>>()
        fun other(id: String) = if (id == controller) host else controller
    }
    private class Relay { var a: WsContext? = null; var b: WsContext? = null }

    private val lock = Any()
    private val random = SecureRandom()
    private val devices = HashMap<String, Device>()
    private val idByKey = HashMap<String, String>()
    private val licensed = HashSet<String>()
    private val unattended = HashSet<String>()
    private val conns = HashMap<String, Conn>()
    private val online = HashMap<String, Conn>()
    private val pending = HashMap<String, Pending>()
    private val sessions = HashMap<String, Live>()
    private val history = ArrayList<JSONObject>()
    private val relays = ConcurrentHashMap<String, Relay>()
    private val relayOf = ConcurrentHashMap<String, Relay>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "server-stand-in").apply { isDaemon = true } }
    private lateinit var server: Javalin

    val url: String get() = "http://127.0.0.1:${server.port()}"

    fun start(port: Int = 0): ServerStandIn {
        server = Javalin.create { c -> c.jetty.modifyWebSocketServletFactory { it.maxBinaryMessageSize = 1L shl 20 } }
            .post("/api/v1/devices/register", ::register)
            .ws("/ws") { ws ->
                ws.onConnect { c ->
                    val conn = Conn(c, nonce())
                    synchronized(lock) { conns[c.sessionId()] = conn }
                    c.send(msg("hello").put("nonce", conn.nonce).toString())
                }
                ws.onMessage { c -> synchronized(lock) { conns[c.sessionId()]?.let { onMessage(it, JSONObject(c.message())) } } }
                ws.onClose { c -> synchronized(lock) { conns.remove(c.sessionId())?.let(::onClose) } }
            }
            .ws("/relay") { ws ->
                ws.onConnect(::relayJoin)
                ws.onBinaryMessage { c -> relayOf[c.sessionId()]?.let { r -> synchronized(r) { (if (r.a?.sessionId() == c.sessionId()) r.b else r.a) }
                    ?.send(ByteBuffer.wrap(c.data().copyOfRange(c.offset(), c.offset() + c.length()))) } }
                ws.onClose { c -> relayOf.remove(c.sessionId())?.let { r -> synchronized(r) { listOf(r.a, r.b) }.forEach { it?.closeSession() } } }
            }
            .start("127.0.0.1", port)
        return this
    }

    fun stop() { server.stop(); timer.shutdownNow() }

    /** Test code only: marks the device licensed and lets its waiting connection in. */
    fun license(id: String) = synchronized(lock) {
        licensed += id
        conns.values.firstOrNull { it.id == id && !it.admitted }?.let(::admit)
    }

    /** Test code only: the device offers unattended access (this app never does). */
    fun offerUnattended(id: String) = synchronized(lock) { unattended += id }

    /** Registers a public key (X.509, Base64): one ID per key, the same ID again for the same key. */
    fun register(publicKey: String, name: String): String = synchronized(lock) {
        idByKey[publicKey] ?: newId().also { id ->
            idByKey[publicKey] = id
            devices[id] = Device(publicKey(publicKey), name)
        }
    }

    private fun register(ctx: Context) {
        val b = runCatching { JSONObject(ctx.body()) }.getOrElse { JSONObject() }
        val pub = b.optString("publicKey")
        val key = runCatching { publicKey(pub) }.getOrNull()
        if (key == null || !verify(key, "ppr-register-v1\n$pub", b.optString("sig"))) {
            ctx.status(400).result(JSONObject().put("error", "Firma no válida").toString())
            return
        }
        ctx.contentType("application/json").result(JSONObject().put("remoteId", register(pub, b.optString("name"))).toString())
    }

    private fun publicKey(b64: String) = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))

    private fun verify(key: PublicKey, text: String, sig: String) = runCatching {
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(text.toByteArray()); verify(Base64.getDecoder().decode(sig)) }
    }.getOrDefault(false)

    private fun nonce() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // IDs follow the app's own rule (RemoteIdFmt): nine digits, the last one a check digit.
    private fun validId(id: String) = id.all(Char::isDigit) && RemoteIdFmt.isValid(id)

    private fun newId(): String {
        while (true) {
            val body = (10_000_000 + random.nextInt(90_000_000)).toString()
            val id = (0..9).map { body + it }.first(::validId)
            if (id !in devices) return id
        }
    }

    private fun ip(id: String) = (online[id]?.ctx?.session?.remoteAddress as? java.net.InetSocketAddress)?.address?.hostAddress.orEmpty()

    private fun msg(t: String) = JSONObject().put("t", t)
    private fun sendTo(id: String, m: JSONObject) { online[id]?.ctx?.send(m.toString()) }

    private fun onMessage(c: Conn, m: JSONObject) {
        val id = c.id
        if (id == null || !c.admitted) { if (m.optString("t") == "auth") auth(c, m); return }
        val sid = m.optString("sid")
        val live = sessions[sid]?.takeIf { id == it.controller || id == it.host }
        when (m.optString("t")) {
            "history.get" -> sendTo(id, msg("history").put("items", historyOf(id)))
            "connect.request" -> request(id, m)
            "connect.accept" -> pending[sid]?.takeIf { it.target == id }?.let { p ->
                pending.remove(sid); p.timer?.cancel(false); startSession(sid, p.from, p.target, p.at)
            }
            "connect.reject" -> pending[sid]?.takeIf { it.target == id }?.let { p ->
                pending.remove(sid); p.timer?.cancel(false)
                sendTo(p.from, msg("connect.result").put("rid", p.rid).put("ok", false).put("code", "rejected"))
            }
            "session.end" -> live?.let { end(it, m.optString("reason", "user"), notify = it.other(id)) }
            "rtc.offer", "rtc.answer", "rtc.ice" -> live?.let { sendTo(it.other(id), m) }
            "relay.open" -> live?.let {
                val token = nonce()
                relays[token] = Relay()
                val t = msg("relay.ticket").put("sid", sid).put("fid", m.optString("fid")).put("token", token)
                sendTo(it.controller, t); sendTo(it.host, t)
            }
        }
    }

    private fun auth(c: Conn, m: JSONObject) {
        val id = m.optString("id")
        val dev = devices[id]
        if (dev == null || !verify(dev.key, "ppr-auth-v1\n${c.nonce}\n$id", m.optString("sig"))) {
            c.ctx.send(msg("auth.fail").toString()); c.ctx.closeSession(); return
        }
        c.id = id
        if (id in licensed) { admit(c); return }
        val code = m.optString("license")
        c.nonce = nonce()
        c.ctx.send(msg("auth.rejected").put("nonce", c.nonce).put("msg",
            if (code.isEmpty()) "Este equipo no tiene una licencia activa. Escribe tu código de activación."
            else "El código $code no es válido o ya fue usado.").toString())
    }

    private fun admit(c: Conn) {
        val id = c.id ?: return
        c.admitted = true
        online.put(id, c)?.takeIf { it !== c }?.ctx?.closeSession()
        c.ctx.send(msg("auth.ok").put("id", id).toString())
        for (s in sessions.values) if (id == s.controller || id == s.host) {
            s.waits.remove(id)?.cancel(false)
            val other = s.other(id)
            sendTo(id, msg("session.resume").put("sid", s.sid).put("ice", JSONArray()).put("peerOnline", other in online))
            sendTo(other, msg("session.peer").put("sid", s.sid).put("online", true))
        }
    }

    private fun onClose(c: Conn) {
        val id = c.id ?: return
        if (online[id] !== c) return
        online.remove(id)
        for (p in pending.entries.toList()) when (id) {
            p.value.target -> { pending.remove(p.key); p.value.timer?.cancel(false)
                sendTo(p.value.from, msg("connect.result").put("rid", p.value.rid).put("ok", false).put("code", "offline")) }
            p.value.from -> { pending.remove(p.key); p.value.timer?.cancel(false)
                sendTo(p.value.target, msg("session.ended").put("sid", p.key).put("reason", "cancelled")) }
        }
        for (s in sessions.values.toList()) if (id == s.controller || id == s.host) {
            sendTo(s.other(id), msg("session.peer").put("sid", s.sid).put("online", false))
            s.waits[id] = timer.schedule({
                synchronized(lock) { if (sessions[s.sid] === s && id !in online) end(s, "peer_offline", notify = s.other(id)) }
            }, peerGraceMs, TimeUnit.MILLISECONDS)
        }
    }

    private fun request(id: String, m: JSONObject) {
        val rid = m.optString("rid")
        val target = m.optString("target")
        val fail = when {
            !validId(target) -> "invalid_id"
            target == id -> "self"
            target !in online -> "offline"
            m.optString("mode") == "unattended" && target !in unattended -> "unattended_off"
            else -> null
        }
        if (fail != null) { sendTo(id, msg("connect.result").put("rid", rid).put("ok", false).put("code", fail)); return }
        val sid = nonce()
        if (m.optString("mode") == "unattended") { startSession(sid, id, target, Instant.now()); return }
        val p = Pending(rid, id, target, Instant.now())
        pending[sid] = p
        p.timer = timer.schedule({
            synchronized(lock) {
                if (pending.remove(sid) == null) return@synchronized
                sendTo(id, msg("connect.result").put("rid", rid).put("ok", false).put("code", "timeout"))
                sendTo(target, msg("session.ended").put("sid", sid).put("reason", "timeout"))
            }
        }, requestTimeoutMs, TimeUnit.MILLISECONDS)
        sendTo(target, msg("connect.incoming").put("sid", sid).put("from", id).put("fromName", devices[id]?.name).put("ip", ip(id)))
    }

    private fun startSession(sid: String, controller: String, host: String, at: Instant) {
        val record = JSONObject().put("controller", controller).put("host", host).put("controllerIp", ip(controller))
            .put("hostIp", ip(host)).put("requestedAt", at.toString()).put("state", "active")
        sessions[sid] = Live(sid, controller, host, record)
        history += record
        // The host first: the viewer's offer must find its session ready.
        sendTo(host, msg("session.ready").put("sid", sid).put("role", "host").put("ice", JSONArray())
            .put("peer", JSONObject().put("name", devices[controller]?.name).put("remoteId", controller)))
        sendTo(controller, msg("session.ready").put("sid", sid).put("role", "controller").put("ice", JSONArray())
            .put("peer", JSONObject().put("name", devices[host]?.name).put("remoteId", host)))
    }

    private fun end(s: Live, reason: String, notify: String) {
        sessions.remove(s.sid)
        s.waits.values.forEach { it.cancel(false) }
        s.record.put("state", "ended").put("endReason", reason)
        sendTo(notify, msg("session.ended").put("sid", s.sid).put("reason", reason))
    }

    private fun historyOf(id: String) = JSONArray(history.asReversed().filter { id == it.optString("controller") || id == it.optString("host") }.map { r ->
        val mine = if (id == r.optString("controller")) "controller" else "host"
        val peer = r.optString(if (mine == "controller") "host" else "controller")
        JSONObject().put("role", mine).put("requestedAt", r.optString("requestedAt")).put("state", r.optString("state"))
            .put("endReason", r.optString("endReason")).put("peerId", peer).put("peerName", devices[peer]?.name)
            .put("peerIp", r.optString(if (mine == "controller") "hostIp" else "controllerIp"))
    })

    private fun relayJoin(c: WsContext) {
        val token = c.queryParam("t").orEmpty()
        val r = relays[token] ?: run { c.closeSession(); return }
        val both = synchronized(r) {
            when {
                r.a == null -> r.a = c
                r.b == null -> r.b = c
                else -> { c.closeSession(); return }
            }
            r.b != null
        }
        relayOf[c.sessionId()] = r
        if (both) {
            relays.remove(token)
            listOf(r.a, r.b).forEach { it?.send(msg("ready").toString()) }
        }
    }
}

/** Runs the server alone: `ServerStandInKt [port]`. */
fun main(args: Array<String>) {
    println("Servidor stand-in en " + ServerStandIn().start(args.firstOrNull()?.toInt() ?: 8787).url)
}
