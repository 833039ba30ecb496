/*
 * Tests of sessions between the app and a Peer: the app sharing its screen with a viewing Peer,
 * ending a session from either side, rejected and invalid requests, and unattended access.
 * hostForPeer does by hand what the system would do: it accepts the prompt, grants the capture
 * result and starts ShareService. It then waits for the Peer's ViewerSession. The last test acts
 * as the host with a bare WebRTC peer connection to check the password proof that the app sends.
 * Each test signs in and builds a Peer first; afterwards it unbinds the control service, closes
 * the Peer and stops the app.
 */
package com.galvotec.remote

import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    @get:Rule
    val rule = mainActivityRule()
    private val app get() = rule.activity.app
    private lateinit var peer: Peer

    @Before
    fun signIn() {
        StandIns.signIn(app)
        peer = Peer(app)
    }

    /**
     * Created for each test, but only the input test connects it, so that the request offers
     * control.
     */
    private val control = Robolectric.buildService(ControlService::class.java).create()

    @After
    fun stop() {
        control.unbind()
        peer.close()
        StandIns.stop(app)
    }

    private fun connectTo(id: String) {
        rule.onNode(hasSetTextAction() and hasText("ID remoto")).performTextInput(id)
        rule.onNodeWithText("Conectar").performScrollTo().performClick()
    }

    /** The peer asks for this phone; its owner accepts, allows the capture, and the share service runs. */
    private fun hostForPeer(control: String = ""): ViewerSession {
        // The Peer views whatever the next session.ready announces; any earlier viewer is closed
        // first so the wait below sees the new one.
        peer.role = "view"
        peer.viewer?.close()
        peer.viewer = null
        // An attended request whose target is this app's ID, so the owner must accept it.
        peer.send(JSONObject().put("t", "connect.request").put("rid", "r1").put("target", app.identity.remoteId).put("mode", "attended"))
        // The prompt names the Peer and its formatted ID, with [control] inserted right after VER.
        rule.shows("Técnico (ID ${RemoteIdFmt.format(peer.id)}) quiere VER$control este teléfono.\n\nDesde 127.0.0.1. " +
            "Solo acepte si usted pidió ayuda. Podrá detenerlo en cualquier momento desde la notificación.")
        rule.onNodeWithText("Aceptar").performClick()
        val activity = shadowOf(rule.activity)
        // Grants the screen-capture request that the accept started, with an empty result Intent.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // Robolectric only records the service that the app asked to start, so the test builds it
        // and runs its start command.
        Robolectric.buildService(ShareService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        StandIns.await { peer.viewer != null }
        return peer.viewer!!
    }

    @Test
    fun acceptedRequestSharesTheScreenWithVideoRttAndInput() {
        // Connects the control service first, so the request asks to view and control.
        ReflectionHelpers.callInstanceMethod<Unit>(control.get(), "onServiceConnected")
        val viewer = hostForPeer(" y CONTROLAR")
        // Waiting for rttMs >= 0 below then needs a new measurement.
        viewer.view.update { it.copy(rttMs = -1) }   // not measured yet
        var frame = 0 to 0
        viewer.attach { frame = it.width to it.height }
        val screen = app.resources.displayMetrics
        // Waits until the frame size equals this screen's pixels and the route is P2P.
        rule.waitUntil(20_000) { viewer.view.value.connected && frame == screen.widthPixels to screen.heightPixels && viewer.view.value.rttMs >= 0 && viewer.view.value.route == "P2P" }
        rule.shows("Compartiendo pantalla con Técnico")
        // The viewer's tap becomes a gesture at the same point of this screen.
        viewer.click("l", 0.25f, 0.5f)
        val gestures = shadowOf(control.get()).gesturesDispatched
        StandIns.await { gestures.isNotEmpty() }
        val tap = RectF().also { gestures[0].description().getStroke(0).path.computeBounds(it, true) }
        // Normalised coordinates map onto width-1 and height-1, so the tap lands at x = (width -
        // 1) * 0.25 and y = (height - 1) * 0.5.
        assertEquals((screen.widthPixels - 1) * 0.25f, tap.left, 0.5f)
        assertEquals((screen.heightPixels - 1) * 0.5f, tap.top, 0.5f)
    }

    @Test
    fun endingOnOneSideReturnsBothToIdleWithTheReason() {
        val viewer = hostForPeer()
        rule.waitUntil(20_000) { viewer.view.value.connected }
        // The Peer ends the session, so the app must go back to Idle and stop ShareService.
        peer.send(JSONObject().put("t", "session.end").put("sid", viewer.sid).put("reason", "user"))
        rule.shows("Sesión terminada.")
        assertEquals(Ui.Idle, app.sessions.ui.value)
        assertEquals(ShareService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // and from this side
        val again = hostForPeer()
        // Ending from the app sends the Peer a session.ended message with the same sid.
        rule.onNodeWithText("Terminar sesión").performClick()
        assertEquals(Ui.Idle, app.sessions.ui.value)
        assertEquals(again.sid, peer.next("session.ended").getString("sid"))
    }

    @Test
    fun rejectedRequestShowsTheReason() {
        connectTo(peer.id)
        rule.shows("Esperando que acepten…")
        peer.send(JSONObject().put("t", "connect.reject").put("sid", peer.next("connect.incoming").getString("sid")).put("reason", "user"))
        rule.shows("El usuario rechazó la conexión.")
        assertEquals(Ui.Idle, app.sessions.ui.value)
    }

    @Test
    fun invalidIdIsRefusedWithoutARequest() {
        // This ID fails the app's check, so no request goes out and the UI stays Idle.
        connectTo("123456789")
        rule.shows("El ID no es válido.")
        assertEquals(Ui.Idle, app.sessions.ui.value)
    }

    @Test
    fun unattendedAccessToThisAppIsOff() {
        // The app connects with the unattended box ticked and a password, but the Peer does not
        // offer unattended access, so the app shows that notice.
        rule.onNodeWithText("Acceso desatendido (sin que nadie acepte)").performClick()
        rule.onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput("secreta")
        connectTo(peer.id)
        rule.shows("Ese equipo no tiene activado el acceso desatendido.")
    }

    /** A host outside this app offers unattended access: it asks for the proof and checks it. */
    @Test
    fun unattendedViewerProvesThePasswordOverBothFingerprints() {
        // With unattended access offered for the Peer, connecting with a password leads to
        // session.ready, which waits in the inbox because the Peer has no role.
        StandIns.server.offerUnattended(peer.id)
        app.sessions.connect(peer.id, "secreta")
        val sid = peer.next("session.ready").getString("sid")
        val fromViewer = LinkedBlockingQueue<JSONObject>()
        val ctl = LinkedBlockingQueue<DataChannel>()
        // A bare peer connection acts as the host, and its ICE candidates go out through the
        // Peer's signaling.
        val pc = Rtc.factory.createPeerConnection(Rtc.config(null), object : PcObserver() {
            override fun onIceCandidate(c: IceCandidate) { peer.send(Rtc.iceJson(sid, c)) }
            override fun onDataChannel(dc: DataChannel) {
                // Only the "ctl" channel carries the auth messages, so the observer ignores other
                // channels.
                if (dc.label() != "ctl") return
                dc.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(p: Long) {}
                    override fun onStateChange() {}
                    override fun onMessage(b: DataChannel.Buffer) { fromViewer.add(JSONObject(Rtc.text(b))) }
                })
                ctl.add(dc)
            }
        })!!
        runBlocking {
            // Sets the app's offer as the remote description, creates and sets the local answer,
            // then sends the answer over signaling.
            Rtc.setDesc(pc, false, SessionDescription(SessionDescription.Type.OFFER, peer.next("rtc.offer").getString("sdp")))
            val answer = Rtc.createSdp(pc, offer = false)
            Rtc.setDesc(pc, true, answer)
            peer.send(JSONObject().put("t", "rtc.answer").put("sid", sid).put("sdp", answer.description))
        }
        val dc = ctl.poll(20, TimeUnit.SECONDS)!!
        val salt = ByteArray(16) { it.toByte() }
        // Asks for the proof with the nonce, salt bytes 0 to 15 and 1000 iterations.
        Rtc.sendJson(dc, JSONObject().put("t", "auth.req").put("nonce", "n0nce").put("salt", Base64.getEncoder().encodeToString(salt)).put("iter", 1000))
        var proof: JSONObject
        // Skips other control messages until auth.proof arrives.
        do proof = fromViewer.poll(20, TimeUnit.SECONDS)!! while (proof.optString("t") != "auth.proof")
        // A SHA-256 fingerprint in SDP is 32 bytes written as hex pairs joined by colons: 64 + 31
        // = 95 characters.
        fun fp(sdp: String) = Regex("a=fingerprint:sha-256 (\\S{95})").find(sdp)!!.groupValues[1]
        // PBKDF2-HMAC-SHA256 of the password with that salt and 1000 iterations gives a 256-bit
        // key.
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec("secreta".toCharArray(), salt, 1000, 256)).encoded
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal("n0nce\n${fp(pc.localDescription.description)}\n${fp(pc.remoteDescription.description)}".toByteArray())
        assertEquals(Base64.getEncoder().encodeToString(mac), proof.getString("mac"))
        // Reporting no attempts left ends the session with that notice.
        Rtc.sendJson(dc, JSONObject().put("t", "auth.fail").put("left", 0))
        rule.shows("Contraseña incorrecta: se agotaron los intentos.")
        assertTrue(app.sessions.ui.value == Ui.Idle)
        // This connection is not part of the Peer, so Peer.close does not dispose of it.
        pc.dispose()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()
    }
}
