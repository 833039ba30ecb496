/*
 * Moves files between this device and a peer: offers, answers and verdicts travel as JSON through
 * sendCtl and onCtl, and file bytes travel over a relay link opened per file. The sender makes a
 * random fid and 32-byte key and offers both. After acceptance it sends each chunk as a separate
 * AES-GCM message whose nonce is the chunk's byte offset and whose AAD is the fid, then sends the
 * SHA-256 of the plaintext. The receiver writes in order to a Downloads entry and answers ok or
 * bad once that hash arrives. Each live fid's state sits in pending, and a fid missing from it
 * tells catch blocks the peer already knows.
 */
package com.galvotec.remote

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Receptor + emisor de archivos.
 *  ↓ file.offer → la UI pide aceptar/rechazar
 *  → accept: abre un Link por archivo, abre flujo en Descargas/GalvoTec Remote,
 *  AES-256-GCM nonce=off, AAD=fid, SHA-256 progresivo. file.done → file.ok/bad.
 *  ↑ send: elegir archivo → offer → espera accept/reject → flujo cifrado →
 *  file.done{sha} → espera ok/bad del otro lado.
 */
class FileTransfers(
    private val ctx: Context,
    private val relay: RelayClient,
    private val sid: String,
    private val scope: CoroutineScope,
    private val sendCtl: (JSONObject) -> Unit,
) {
    companion object {
        /**
         * Plaintext bytes per encrypted chunk; the receiver takes each frame's length from the
         * frame itself, not from this constant.
         */
        const val CHUNK = 65536

        /**
         * Yields 32 lowercase hex characters from 16 random bytes, the exact form onCtl's pattern
         * requires.
         */
        fun newFid() = hex(ByteArray(16).also { SecureRandom().nextBytes(it) })
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        /**
         * Inverse of hex for even-length strings; a 32-character fid becomes the 16-byte AAD bound
         * into every chunk.
         */
        fun hexBytes(h: String) = ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        /**
         * 12-byte GCM nonce of four zero bytes then the big-endian offset, so offset 65536 gives
         * 00000000 followed by 0000000000010000; offsets differ per chunk and send makes a fresh
         * key per file.
         */
        fun iv(off: Long): ByteArray =
            ByteBuffer.allocate(12).putInt(0).putLong(off).array()

        /** quita rutas, puntos finales y caracteres no válidos; máximo 180 caracteres. */
        fun safeName(raw: String): String {
            // Example: "C:\docs\a?b.txt." becomes "C:/docs/a?b.txt.", then "a?b.txt.", then
            // "a?b.txt" after trimming dots, then "a_b.txt".
            val base = raw.replace('\\', '/').substringAfterLast('/').trim().trimEnd('.')
                .replace(Regex("[<>:\"|?*\\u0000-\\u001f]"), "_").take(180)
            return base.ifEmpty { "archivo" }
        }

        /** lee hasta llenar el buffer (o EOF). */
        internal fun InputStream.readNBytesCompat(b: ByteArray): Int {
            var n = 0
            // A stream may return fewer bytes than asked, so reading continues until full; a
            // negative read ends the loop, and 0 comes back only when nothing was left.
            while (n < b.size) {
                val r = read(b, n, b.size - n)
                if (r < 0) break
                n += r
            }
            return n
        }
    }

    /**
     * Shared by the transfer coroutine, onCtl and cancel: onCtl completes the deferreds and the
     * coroutine awaits them; completing one that is already completed changes nothing.
     */
    private class Pending(
        val key: ByteArray,
        var job: Job? = null,
        var uri: Uri? = null,
        val answer: CompletableDeferred<String> = CompletableDeferred(),     // accept|cancel|<reason>
        val verdict: CompletableDeferred<String> = CompletableDeferred(),    // ok|bad|cancel (emisor)
        val expectedSha: CompletableDeferred<String> = CompletableDeferred(),// receptor
    )

    /**
     * Transfers shown to the UI, newest first; only whole replaced lists are published.
     */
    val list = MutableStateFlow<List<Transfer>>(emptyList())
    private val pending = ConcurrentHashMap<String, Pending>()

    /**
     * Runs the change inside an atomic update and touches only the entry with that fid; an unknown
     * fid leaves the list as it was.
     */
    private fun update(fid: String, f: (Transfer) -> Transfer) {
        list.update { l -> l.map { if (it.fid == fid) f(it) else it } }
    }

    private fun add(t: Transfer) { list.update { listOf(t) + it } }

    // ── emisor ────────────────────────────────────────────────────────────
    fun send(uri: Uri) {
        // Name and size come from the content provider; if the query yields no cursor, nothing is
        // registered or offered.
        val (name, size) = ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            c.moveToFirst()
            c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) to
                c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE))
        } ?: return
        val fid = newFid()
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val rec = Pending(key)
        // Registered before the offer goes out, so an answer that comes back quickly finds its
        // record.
        pending[fid] = rec
        add(Transfer(fid, name, size, outgoing = true, state = "wait", msg = "Esperando que acepten…"))
        // The key travels in Base64 inside the offer, so the receiver can decrypt only what
        // matches it.
        sendCtl(JSONObject()
            .put("t", "file.offer").put("fid", fid).put("name", name).put("size", size)
            .put("key", Base64.encodeToString(key, Base64.NO_WRAP)))

        rec.job = scope.launch(Dispatchers.IO) {
            var link: RelayClient.Link? = null
            try {
                // Resolves to "accept", the reject reason, or "cancel" from a peer file.cancel;
                // cancelling the job also ends the wait.
                val ans = rec.answer.await()          // cancelable por job.cancel()
                if (ans != "accept") { update(fid) { it.copy(state = "fail", msg = "No lo aceptaron") }; return@launch }
                update(fid) { it.copy(state = "run", msg = "") }
                link = relay.open(sid, fid, true)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val spec = SecretKeySpec(key, "AES")
                val aad = hexBytes(fid)
                val digest = MessageDigest.getInstance("SHA-256")
                var off = 0L
                val t0 = System.currentTimeMillis()
                ctx.contentResolver.openInputStream(uri)!!.use { ins ->
                    val buf = ByteArray(CHUNK)
                    while (true) {
                        val n = ins.readNBytesCompat(buf)
                        if (n <= 0) break
                        digest.update(buf, 0, n)
                        // Each chunk is its own GCM message, so init runs per chunk with that
                        // offset's nonce and doFinal appends a 16-byte tag.
                        cipher.init(Cipher.ENCRYPT_MODE, spec, GCMParameterSpec(128, iv(off)))
                        cipher.updateAAD(aad)
                        val ct = cipher.doFinal(buf, 0, n)      // incluye tag
                        // Frame layout: 8-byte offset, then ciphertext with tag; a full chunk
                        // makes 8 + 65536 + 16 = 65560 bytes.
                        val packet = ByteBuffer.allocate(8 + ct.size).putLong(off).put(ct).array()
                        link.send(packet)
                        // Offset counts plaintext bytes, matching the receiver's running total.
                        off += n
                        update(fid) { it.copy(bytes = off) }
                    }
                }
                update(fid) { it.copy(msg = "Verificando en el otro equipo…") }
                sendCtl(JSONObject().put("t", "file.done").put("fid", fid)
                    .put("sha256", hex(digest.digest())))
                // el verdict llega por onCtl(file.ok|file.bad) → complete(verdict)
                val verdict = withTimeout(120_000) { rec.verdict.await() }
                // Elapsed time includes the wait for the peer's verification.
                val secs = (System.currentTimeMillis() - t0) / 1000.0
                update(fid) {
                    if (verdict == "ok") it.copy(state = "done", msg = "Enviado y verificado (SHA-256) en %.1f s".format(secs))
                    else it.copy(state = "fail", msg = if (verdict == "cancel") "Cancelado" else "El otro equipo no pudo verificarlo")
                }
            } catch (e: Exception) {
                // If cancel(), a peer cancel or a peer's file.bad already removed the fid, the peer
                // already knows, so no second file.cancel is sent, and the state they set stays.
                if (pending.containsKey(fid)) {
                    sendCtl(JSONObject().put("t", "file.cancel").put("fid", fid))
                    update(fid) { it.copy(state = "fail", msg = e.message ?: "Error") }
                }
            } finally {
                // Removing the fid here makes later control messages for it fall through onCtl
                // without effect.
                link?.close()
                pending.remove(fid)
            }
        }
    }

    // ── receptor ──────────────────────────────────────────────────────────
    fun accept(fid: String) {
        // Only an offer registered by onCtl can be accepted; its size and sanitized name come from
        // the list entry.
        val rec = pending[fid] ?: return
        val t = list.value.find { it.fid == fid } ?: return
        update(fid) { it.copy(state = "run", msg = "Conectando…") }
        rec.job = scope.launch(Dispatchers.IO) {
            var link: RelayClient.Link? = null
            var out: OutputStream? = null
            try {
                // The destination is created before file.accept is sent, so a failure here goes to
                // the catch and the sender gets file.bad instead of a stream.
                val sinkPair = openDownload(t.name)
                // Stored so cancel, a peer cancel or close can delete a partial file.
                out = sinkPair.first; rec.uri = sinkPair.second
                sendCtl(JSONObject().put("t", "file.accept").put("fid", fid))
                link = relay.open(sid, fid, false)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val spec = SecretKeySpec(rec.key, "AES")
                val aad = hexBytes(fid)
                val digest = MessageDigest.getInstance("SHA-256")
                var got = 0L
                val t0 = System.currentTimeMillis()
                // Runs until the declared size is reached; a declared size of 0 reads no frames
                // and goes straight to the hash check.
                while (got < t.size) {
                    val frame = link.incoming.receiveCatching().getOrNull()
                        ?: throw IOException("El relevo se cerró antes de terminar")
                    val off = ByteBuffer.wrap(frame, 0, 8).long
                    // Frames must arrive strictly in sequence, each starting where the previous
                    // plaintext ended.
                    if (off != got) throw IOException("Datos fuera de orden")
                    cipher.init(Cipher.DECRYPT_MODE, spec, GCMParameterSpec(128, iv(off)))
                    cipher.updateAAD(aad)
                    // A wrong key, fid, offset or altered byte fails the tag check and is reported
                    // as tamper rather than as an I/O error.
                    val pt = try { cipher.doFinal(frame, 8, frame.size - 8) }
                             catch (e: AEADBadTagException) { throw TamperException() }
                    // Stops a sender writing past the offered size.
                    if (got + pt.size > t.size) throw IOException("Datos de más")
                    digest.update(pt)
                    out.write(pt)
                    got += pt.size
                    update(fid) { it.copy(bytes = got, msg = "") }
                }
                out.close(); out = null
                // file.done may already have completed this deferred while chunks were still
                // arriving.
                val exp = withTimeout(120_000) { rec.expectedSha.await() }
                // Both sides use hex, so the lowercase hex strings compare directly.
                val ok = hex(digest.digest()) == exp
                sendCtl(JSONObject().put("t", if (ok) "file.ok" else "file.bad").put("fid", fid))
                val secs = (System.currentTimeMillis() - t0) / 1000.0
                if (ok) update(fid) { it.copy(state = "done", msg = "Recibido y verificado (SHA-256) en %.1f s · en Descargas".format(secs)) }
                else {
                    deleteDownload(sinkPair.second)
                    update(fid) { it.copy(state = "fail", msg = "El SHA-256 no coincide: se descartó") }
                }
            } catch (e: Exception) {
                runCatching { out?.close() }
                // Siempre se borra el archivo a medio recibir.
                // Solo avisamos bad si seguimos registrados: si vino por file.cancel ya lo cerró el peer.
                deleteDownload(rec.uri)
                // After cancel() or a peer file.cancel the fid is already gone, so file.bad is not
                // sent back, and the state they set stays.
                if (pending.containsKey(fid)) {
                    sendCtl(JSONObject().put("t", "file.bad").put("fid", fid)
                        .put("reason", if (e is TamperException) "tamper" else "io"))
                    update(fid) { it.copy(state = "fail",
                        msg = if (e is TamperException) "Datos alterados en el camino: se descartó" else (e.message ?: "Error")) }
                }
            } finally {
                link?.close()
                pending.remove(fid)
            }
        }
    }

    /**
     * Removing first means any late message for this fid is ignored.
     */
    fun reject(fid: String) {
        pending.remove(fid)
        sendCtl(JSONObject().put("t", "file.reject").put("fid", fid).put("reason", "user"))
        update(fid) { it.copy(state = "fail", msg = "Rechazado") }
    }

    fun cancel(fid: String) {
        // Removing first makes the coroutine's catch see the fid gone, so it sends no second
        // file.cancel or file.bad; cancelling the job ends any pending await.
        val rec = pending.remove(fid) ?: return
        sendCtl(JSONObject().put("t", "file.cancel").put("fid", fid))
        rec.job?.cancel()
        deleteDownload(rec.uri)
        update(fid) { it.copy(state = "fail", msg = "Cancelado") }
    }

    /** control del otro lado para un fid nuestro. */
    fun onCtl(m: JSONObject) {
        // A missing fid comes back as "" and fails the strict 32-hex pattern, so the message is
        // dropped.
        val fid = m.optString("fid")
        if (!Regex("^[0-9a-f]{32}$").matches(fid)) return   // validación estricta
        when (m.optString("t")) {
            "file.offer" -> {
                // Malformed Base64 throws, becomes null, and the offer is dropped; a decoded key
                // must be exactly 32 bytes for AES-256.
                val key = runCatching { Base64.decode(m.optString("key"), Base64.DEFAULT) }.getOrNull()
                    ?: return
                if (key.size != 32) return
                // A repeated offer with the same fid replaces the earlier record.
                pending[fid] = Pending(key)
                // A missing size reads as 0 through optLong.
                add(Transfer(fid, safeName(m.optString("name")), m.optLong("size"),
                    outgoing = false, state = "ask"))
            }
            "file.accept" -> pending[fid]?.answer?.complete("accept")
            "file.reject" -> pending[fid]?.answer?.complete(m.optString("reason", "user"))
            "file.cancel" -> pending.remove(fid)?.let { r ->
                r.answer.complete("cancel"); r.verdict.complete("cancel")
                // A receiver's partial file is deleted here because its own catch sees the fid
                // gone and skips that branch's notice.
                r.job?.cancel(); deleteDownload(r.uri)
                update(fid) { it.copy(state = "fail", msg = "Cancelado por el otro equipo") }
            }
            "file.done" -> pending[fid]?.expectedSha?.complete(m.optString("sha256"))
            "file.ok" -> pending[fid]?.verdict?.complete("ok")
            "file.bad" -> pending.remove(fid)?.let { r ->
                r.verdict.complete("bad"); r.job?.cancel()
                update(fid) { it.copy(state = "fail", msg = "El otro equipo no pudo verificarlo") }
            }
        }
    }

    fun close() {
        // Stops every live job and deletes any destination already created, without sending
        // control messages.
        for (r in pending.values) { r.job?.cancel(); deleteDownload(r.uri) }
        pending.clear()
    }

    // ── destino en Download/ (MediaStore en 29+, archivo de la app antes) ───────
    private fun openDownload(name: String): Pair<OutputStream, Uri> {
        // From API 29, MediaStore creates the entry under the Downloads subfolder and picks the
        // final name itself.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/GalvoTec Remote")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
            (ctx.contentResolver.openOutputStream(uri)!!) to uri
        } else {
            // Before API 29 the file goes into the app's own external Downloads directory, which
            // needs no storage permission.
            val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "GalvoTec Remote")
                .also { it.mkdirs() }
            var f = File(dir, name); var i = 2
            // Example: with "foto.jpg" present this tries "foto (2).jpg", then "foto (3).jpg",
            // since the earlier " (n)" suffix is stripped before each new number.
            while (f.exists()) { f = File(dir, "${f.nameWithoutExtension.substringBefore(" (")} ($i).${f.extension}"); i++ }
            FileOutputStream(f) to Uri.fromFile(f)
        }
    }

    /**
     * File URIs are deleted from disk and content URIs through the resolver; null is ignored and
     * any error is swallowed.
     */
    private fun deleteDownload(uri: Uri?) {
        if (uri == null) return
        runCatching {
            if (uri.scheme == "file") File(uri.path!!).delete()
            else ctx.contentResolver.delete(uri, null, null)
        }
    }

    /**
     * Lets the receiver's catch tell an authentication failure apart from other errors when
     * choosing the reason it reports.
     */
    private class TamperException : Exception("Datos alterados")
}
