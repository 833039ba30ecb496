package com.galvotec.remote

import android.content.Intent
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * The other device of a test, built from the app's own classes: a Signaling signed in with a test
 * key through the server stand-in (marked licensed by test code), and the ViewerSession or
 * HostShare the case needs. With a [role] it takes session.ready as Sessions does, and rtc.* and
 * relay.ticket go to its session in order; every other message waits in the inbox.
 */
class Peer(private val app: App, val name: String = "Técnico") {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val key = KeyPairGenerator.getInstance("EC").run { initialize(ECGenParameterSpec("secp256r1")); generateKeyPair() }
    val id = StandIns.server.register(Base64.getEncoder().encodeToString(key.public.encoded), name)
    val http = OkHttpClient()
    val sig = Signaling(http, StandIns.server.url, scope, { id }) { nonce, id ->
        Base64.getEncoder().encodeToString(Signature.getInstance("SHA256withECDSA").run {
            initSign(key.private); update("ppr-auth-v1\n$nonce\n$id".toByteArray()); sign()
        })
    }
    val relay = RelayClient(http, StandIns.server.url, sig)
    val extras = SessionExtras(app)
    var viewer: ViewerSession? = null
    var host: HostShare? = null
    /** "view" or "host": what the peer does with the next session.ready. */
    @Volatile var role: String? = null
    private val inbox = LinkedBlockingQueue<JSONObject>()

    init {
        StandIns.server.license(id)
        scope.launch {
            sig.messages.collect { m ->
                val v = viewer; val h = host
                when {
                    m.optString("t") == "session.ready" && role == "view" -> view(m)
                    m.optString("t") == "session.ready" && role == "host" -> host(m)
                    m.optString("t") == "rtc.offer" && h != null -> h.onOffer(m.getString("sdp"))
                    m.optString("t") == "rtc.answer" && v != null -> v.onAnswer(m.getString("sdp"))
                    m.optString("t") == "rtc.ice" && (v != null || h != null) -> { v?.onRemoteIce(m); h?.onRemoteIce(m) }
                    m.optString("t") == "relay.ticket" -> relay.onTicket(m)
                    else -> inbox.add(m)
                }
            }
        }
        sig.start()
        StandIns.await { sig.state.value == SigState.ONLINE }
    }

    fun send(m: JSONObject) = check(sig.send(m)) { "not signed in" }

    /** The next message of type [t] (others before it are dropped). */
    fun next(t: String): JSONObject {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            val m = inbox.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (m.optString("t") == t) return m
        }
        error("no $t")
    }

    private fun files(sid: String) { extras.files = FileTransfers(app, relay, sid, scope) { extras.sendFileCtl(it) } }

    /** Views the session that [ready] announces, as Sessions does for the controller. */
    private fun view(ready: JSONObject) {
        files(ready.getString("sid"))
        viewer = ViewerSession(ready.getString("sid"), ready.getJSONObject("peer").optString("name"), ready.optJSONArray("ice"),
            sig, scope, extras, null, 30, {}, {})
    }

    /** Hosts the session that [ready] announces, as Sessions does once the capture is allowed. */
    fun host(ready: JSONObject): HostShare {
        files(ready.getString("sid"))
        return HostShare(app, ready.getString("sid"), Intent(), ready.optJSONArray("ice"), sig, scope, extras, {}, {}).also { host = it }
    }

    /** The app connects to this peer, which accepts and shares its screen. */
    fun shareWith(app: App): ViewerSession {
        role = "host"
        app.sessions.connect(id)
        send(JSONObject().put("t", "connect.accept").put("sid", next("connect.incoming").getString("sid")))
        val noFileChannel = extras.sendFileCtl
        StandIns.await { (app.sessions.ui.value as? Ui.Viewing)?.session?.view?.value?.connected == true }
        StandIns.await { extras.sendFileCtl !== noFileChannel }
        return (app.sessions.ui.value as Ui.Viewing).session
    }

    fun close() {
        viewer?.close()
        host?.close()
        scope.cancel()
    }
}
