package com.galvotec.remote

import android.net.Uri
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Cliente de las conexiones de transferencia de archivos por relevo. Cada archivo tiene
 * su propia conexión, identificada por un [fid]. Los tickets se depositan por [fid] con
 * [onTicket] y [open] espera el que corresponde a su [fid].
 */
class RelayClient(private val http: OkHttpClient, private val server: String, private val signaling: Signaling) {

    private val tickets = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()

    private fun slot(fid: String) = tickets.getOrPut(fid) { CompletableDeferred() }

    /** Deposita un ticket recibido para el [fid] que trae el mensaje. */
    fun onTicket(m: JSONObject) { slot(m.optString("fid")).complete(m) }

    /** Pide la conexión de relevo. El sender pide el ticket (`relay.open`); el receiver
     *  solo lo espera. */
    suspend fun open(sid: String, fid: String, sender: Boolean): Link {
        // Taking the slot before sending relay.open keeps a ticket that arrives early, since
        // onTicket and open share it through getOrPut.
        val deferred = slot(fid)
        try {
            if (sender) signaling.send(JSONObject().put("t", "relay.open").put("sid", sid).put("fid", fid))
            val ticket = withTimeout(20_000) { deferred.await() }
            val token = ticket.optString("token")
            if (token.isEmpty()) throw IOException("El servidor no pudo abrir el relevo de archivos")

            val ready = CompletableDeferred<Unit>()
            val incoming = Channel<ByteArray>(64)
            val base = server.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
            val socket = http.newWebSocket(
                Request.Builder().url("$base/relay?t=${Uri.encode(token)}").build(),
                object : WebSocketListener() {
                    override fun onMessage(ws: WebSocket, text: String) {
                        val kind = runCatching { JSONObject(text).optString("t") }.getOrNull()
                        if (kind == "ready") ready.complete(Unit)
                    }
                    // runBlocking holds the socket's reader thread while the 64-frame buffer is
                    // full, so a slow consumer slows the sender instead of growing memory.
                    override fun onMessage(ws: WebSocket, bytes: ByteString) = runBlocking { incoming.send(bytes.toByteArray()) }
                    override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }
                    override fun onClosed(ws: WebSocket, code: Int, reason: String) { incoming.close() }
                    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                        val err = IOException("No se pudo conectar al relevo de archivos")
                        // Failing ready makes the await below throw at once instead of waiting out
                        // its 30 s timeout.
                        ready.completeExceptionally(err)
                        incoming.close(t)
                    }
                })
            // A socket that never gets ready, or whose wait is cancelled, is not left open.
            try { withTimeout(30_000) { ready.await() } } catch (e: Throwable) { socket.cancel(); throw e }
            // The slot is dropped on success and on failure, so a later open for the same fid
            // waits on a fresh deferred rather than reusing a completed ticket.
            return Link(socket, incoming).also { tickets.remove(fid) }
        } catch (e: Throwable) {
            tickets.remove(fid)
            throw e
        }
    }

    class Link(val ws: WebSocket, val incoming: Channel<ByteArray>) {
        /** Envía un frame; frena al productor mientras la cola del socket supera 4 MiB. */
        suspend fun send(frame: ByteArray) {
            // Polls every 10 ms; a frame is queued only once the socket holds 4 MiB or less.
            while (ws.queueSize() > 4 * 1024 * 1024) delay(10)
            if (!ws.send(frame.toByteString())) throw IOException("Se cortó el relevo de archivos")
        }
        fun close() = ws.close(1000, "fin")
    }
}
