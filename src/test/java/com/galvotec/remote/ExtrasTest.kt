/*
 * Compose tests of chat, clipboard and file transfer while the app views a Peer's shared screen.
 * Before each test, a media content provider is set up under "media", the app signs in and a Peer
 * shares its screen with it. After each test the Peer closes and the app stops. The test writes
 * files of random bytes into that provider and drives transfers from both the Peer's FileTransfers
 * and the app's extras. The later tests feed a bad frame, concurrent offers and an unanswered
 * relay end straight into these classes.
 */
package com.galvotec.remote

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.MediaStoreStandIn

/** Chat, clipboard and files while this phone views the peer's screen. */
@RunWith(RobolectricTestRunner::class)
class ExtrasTest {
    @get:Rule
    val rule = mainActivityRule()
    private val app get() = rule.activity.app
    private lateinit var peer: Peer
    private lateinit var viewer: ViewerSession
    private lateinit var media: MediaStoreStandIn

    @Before
    fun share() {
        // Set up under the "media" authority, so the MediaStore URIs used by the test and the app
        // reach this provider.
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        StandIns.signIn(app)
        peer = Peer(app)
        // Returns only once the app shows the Peer's screen as connected and the Peer's file
        // channel is in place.
        viewer = peer.shareWith(app)
    }

    @After
    fun stop() {
        peer.close()
        StandIns.stop(app)
    }

    /**
     * Both values exist only after shareWith has set up the session, and the !! fails the test
     * otherwise.
     */
    private fun peerFiles() = peer.extras.files!!
    private fun appFiles() = app.sessions.extras!!.files!!

    /** A file of [size] random bytes in this phone's storage. */
    private fun file(name: String, size: Int) = media.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
        // With the relative path "Documents", the test that checks a download can find the storage
        // root as the parent of the source file's folder.
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Documents"); put(MediaStore.MediaColumns.DISPLAY_NAME, name)
    }).also { uri -> media.file(uri).writeBytes(ByteArray(size).also { SecureRandom().nextBytes(it) }) }

    /** Picks [name] in the files sheet's system picker. */
    private fun sendFromSheet(name: String) {
        // Opens the files sheet; its send button starts the system picker for a result.
        rule.onNodeWithContentDescription("Archivos").performScrollTo().performClick()
        rule.onNodeWithText("Enviar un archivo").performClick()
        val a = shadowOf(rule.activity)
        // Answers the picker intent with a fresh 2000-byte file, as if the user had chosen it.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file(name, 2000)))
    }

    @Test
    fun chatBothWaysWithTheUnreadBadgeAndTheRemoteClip() {
        peer.host!!.sendChat("¿Me ves bien?")
        rule.shows("1")  // the unread badge
        rule.onNodeWithContentDescription("Chat").performScrollTo().performClick()
        rule.shows("¿Me ves bien?")
        // Opening the chat resets the unread count to zero.
        assertEquals(0, app.sessions.extras!!.unread.value)
        rule.onNode(hasSetTextAction() and hasText("Escribe un mensaje")).performTextInput("Sí, perfecto")
        rule.onNodeWithContentDescription("Enviar").performClick()
        // In the Peer's list, true marks the line it sent and false the line it received, which
        // also raises its unread count to 1.
        StandIns.await { peer.extras.chat.value == listOf(true to "¿Me ves bien?", false to "Sí, perfecto") }
        assertEquals(1, peer.extras.unread.value)
        // A copy on the peer's side reaches this phone's clipboard.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "clave wifi"))
        rule.shows("Portapapeles recibido del otro equipo.", substring = true)
    }

    @Test
    fun offeredFileIsAcceptedAndVerifiedOnBothSides() {
        // 300 * 1024 bytes shows as "300.0 KB" in the offer prompt.
        val src = file("informe.pdf", 300 * 1024)
        peerFiles().send(src)
        rule.shows("El otro equipo quiere enviarte \"informe.pdf\" (300.0 KB).\nSe guardará en Descargas › GalvoTec Remote.")
        rule.onNodeWithText("Aceptar").performClick()
        // Each side holds exactly one transfer, and both must reach "done".
        StandIns.await { appFiles().list.value.single().state == "done" && peerFiles().list.value.single().state == "done" }
        // The save is two levels above the source file (Documents' parent), under
        // Download/GalvoTec Remote.
        val saved = File(media.file(src).parentFile!!.parentFile, "Download/GalvoTec Remote/informe.pdf")
        val sha = { f: File -> MessageDigest.getInstance("SHA-256").digest(f.readBytes()) }
        // Equal SHA-256 digests show that the saved bytes match the source.
        assertArrayEquals(sha(media.file(src)), sha(saved))
    }

    @Test
    fun rejectAndCancelEndBothSides() {
        sendFromSheet("foto.jpg")
        // The Peer rejects the offer by its fid only after the offer reaches it in the "ask"
        // state.
        StandIns.await { peerFiles().list.value.any { it.state == "ask" } }
        peerFiles().reject(peerFiles().list.value.single().fid)
        rule.shows("No lo aceptaron", substring = true)
        sendFromSheet("video.mp4")
        StandIns.await { peerFiles().list.value.any { it.state == "ask" } }
        rule.onNodeWithContentDescription("Cancelar").performClick()
        // The two sides word the end differently: the Peer's message says who cancelled, and the
        // app's message is just "Cancelado".
        StandIns.await { peerFiles().list.value.first().msg == "Cancelado por el otro equipo" }
        assertEquals("Cancelado", appFiles().list.value.first().msg)
    }

    /** A peer's offer of [size] bytes under a fresh key. */
    private fun offer(fid: String, size: Int) = JSONObject().put("t", "file.offer").put("fid", fid).put("name", "datos.bin")
        .put("size", size).put("key", Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }))

    @Test
    fun tamperedFrameIsDiscarded() {
        // A new fid, offered straight over the Peer's control channel with a random 32-byte key.
        val fid = FileTransfers.newFid()
        peer.extras.sendFileCtl(offer(fid, 100))
        rule.shows("Aceptar")
        rule.onNodeWithText("Aceptar").performClick()
        // The frame that arrives was not sealed with the offered key.
        runBlocking { peer.relay.open(viewer.sid, fid, true).send(ByteArray(8 + 100 + 16) { if (it < 8) 0 else 1 }) }
        StandIns.await { appFiles().list.value.single().state == "fail" }
        assertEquals("Datos alterados en el camino: se descartó", appFiles().list.value.single().msg)
    }

    @Test
    fun offersArrivingTogetherAreAllListed() {
        // Four threads call onCtl 250 times each, 1000 offers in all; every one must be listed, so
        // no concurrent update may be lost.
        val senders = List(4) { Thread { repeat(250) { peerFiles().onCtl(offer(FileTransfers.newFid(), 10)) } } }
        senders.forEach { it.start() }
        senders.forEach { it.join() }
        assertEquals(1000, peerFiles().list.value.size)
    }

    @Test
    fun relayEndLeftWaitingForReadyIsClosed() {
        // Counts the calls in flight on the Peer's OkHttp client.
        val running = { peer.http.dispatcher.runningCallsCount() }
        val before = running()
        // The app never joins this relay, so ready never comes, and the peer stops waiting.
        runBlocking { withTimeoutOrNull(3_000) { peer.relay.open(viewer.sid, FileTransfers.newFid(), true) } }
        // The Peer's relay call must end on its own, bringing the count back to its starting value
        // within 5 seconds.
        StandIns.await(5_000) { running() == before }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()
    }
}
