package com.galvotec.remote

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Señalización con el servidor por WebSocket. El servidor manda un nonce y el equipo responde con
 * su ID y la firma del nonce (y el código de activación si se escribió uno). Tras un corte vuelve
 * a conectar sola; tras un rechazo de licencia espera un código ([activate]).
 */
class Signaling(
    private val http: OkHttpClient,
    server: String,
    private val scope: CoroutineScope,
    /** Registra el equipo (si hace falta) y devuelve su ID remoto. */
    private val register: suspend () -> String,
    /** Firma del desafío: (nonce, id) -> firma en Base64. */
    private val signAuth: (String, String) -> String,
) {
    // http→ws y https→wss
    private val url = server.replaceFirst("http", "ws") + "/ws"
    val state = MutableStateFlow(SigState.OFFLINE)
    // Mensajes del servidor ya autenticados (todo menos el saludo y el veredicto).
    val messages = MutableSharedFlow<JSONObject>(extraBufferCapacity = 1024)
    /** Cada rechazo del servidor, con su motivo: un valor nuevo por veredicto, aunque el motivo se repita. */
    class Rejection(val msg: String)
    val rejection = MutableStateFlow<Rejection?>(null)
    @Volatile private var ws: WebSocket? = null
    @Volatile private var license: String? = null
    @Volatile private var nonce = ""
    @Volatile private var id = ""
    private val wake = Channel<Unit>(Channel.CONFLATED)

    fun start() = scope.launch {
        while (isActive) {
            state.value = SigState.CONNECTING
            val closed = CompletableDeferred<Unit>()
            try {
                id = register()
                ws = http.newWebSocket(Request.Builder().url(url).build(), Listener(closed))
                closed.await()
            } catch (e: Exception) {
                if (!isActive) throw e
            } finally {
                ws?.cancel(); ws = null
            }
            // Tras un rechazo no se reintenta solo: espera un código de activación.
            if (state.value == SigState.REJECTED) wake.receive()
            else { state.value = SigState.OFFLINE; delay(2_000) }
        }
    }

    /** Envía un mensaje; false si no hay sesión autenticada con el servidor. */
    fun send(m: JSONObject): Boolean = state.value == SigState.ONLINE && ws?.send(m.toString()) == true

    /** Vuelve a iniciar sesión con el código de activación; el veredicto llega por [state]. */
    fun activate(code: String) {
        license = code
        state.value = SigState.CONNECTING
        val w = ws
        if (w != null) sendAuth(w) else wake.trySend(Unit)
    }

    private fun sendAuth(w: WebSocket) {
        val m = JSONObject().put("t", "auth").put("id", id).put("sig", signAuth(nonce, id))
        license?.let { m.put("license", it) }
        w.send(m.toString())
    }

    private inner class Listener(private val closed: CompletableDeferred<Unit>) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (m.optString("t")) {
                "hello" -> { nonce = m.optString("nonce"); sendAuth(webSocket) }
                "auth.ok" -> { rejection.value = null; state.value = SigState.ONLINE }
                "auth.rejected" -> {
                    rejection.value = Rejection(m.optString("msg")); nonce = m.optString("nonce", nonce)
                    state.value = SigState.REJECTED
                }
                else -> if (state.value == SigState.ONLINE) messages.tryEmit(m)
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { closed.complete(Unit) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closed.complete(Unit) }
    }
}
