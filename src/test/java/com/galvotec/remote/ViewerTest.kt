package com.galvotec.remote

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onChild
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.webrtc.SurfaceViewRenderer

/** This phone views the peer's screen. */
@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    @get:Rule
    val rule = mainActivityRule()
    private val app get() = rule.activity.app
    private lateinit var peer: Peer
    private val control = Robolectric.buildService(ControlService::class.java).create()

    @Before
    fun signIn() {
        StandIns.signIn(app)
        peer = Peer(app)
    }

    @After
    fun stop() {
        control.unbind()
        ControlService.setSessionActive(false)
        peer.close()
        StandIns.stop(app)
    }

    private fun session() = (app.sessions.ui.value as Ui.Viewing).session

    /** Connects to the peer, which accepts and shares its screen; the window is 320×240 px. */
    private fun view(): ViewerSession {
        rule.runOnUiThread { rule.activity.window.setLayout(320, 240) }
        return peer.shareWith(app)
    }

    /** Waits for the views' own layout pass, which runs on the main looper's frame time. */
    private fun laidOut(done: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); done() }

    private fun renderer(v: View = rule.activity.window.decorView): SurfaceViewRenderer? =
        v as? SurfaceViewRenderer ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { renderer(g.getChildAt(it)) } }

    @Test
    fun framesSizeAndPlaceTheRemoteScreen() {
        view()
        // The peer's 320×470 screen fits the 320×240 box: 163.4×240, centred.
        laidOut { renderer()?.width == 163 }
        val at = IntArray(2).also { renderer()!!.getLocationInWindow(it) }
        assertEquals(240, renderer()!!.height)
        assertEquals(78, at[0])
        // A pinch zooms in around its centre; reset zoom brings the whole screen back.
        rule.onRoot().performTouchInput { pinch(Offset(150f, 150f), Offset(110f, 150f), Offset(170f, 150f), Offset(210f, 150f)) }
        // (the video's node, first in the viewer's box: the view itself may lag in its layout)
        val video = { rule.onRoot().onChild().onChildAt(0).fetchSemanticsNode().boundsInRoot.width.toInt() }
        rule.waitUntil(20_000) { video() > 163 }
        rule.onNodeWithContentDescription("Restablecer zoom").performClick()
        rule.waitUntil(20_000) { video() == 163 }
    }

    @Test
    fun tapsClickWhereTouchedAndTrackpadOnlyMoves() {
        ReflectionHelpers.callInstanceMethod<Unit>(control.get(), "onServiceConnected")
        ControlService.setSessionActive(true)
        val gestures = shadowOf(control.get()).gesturesDispatched
        view()
        laidOut { renderer()?.width == 163 }
        // (160, 180) in the box is (0.5, 0.75) of the frame: the peer's (159.5, 351.75).
        rule.onRoot().performTouchInput { click(Offset(160f, 180f)) }
        StandIns.await { gestures.size == 1 }
        val tap = RectF().also { gestures[0].description().getStroke(0).path.computeBounds(it, true) }
        assertEquals(159.5f, tap.left, 1f)
        assertEquals(351.75f, tap.top, 1f)
        rule.onNodeWithContentDescription("Modo mouse o toque").performClick()
        // (above the notice that the mode change shows at the bottom)
        rule.onRoot().performTouchInput { swipe(Offset(100f, 100f), Offset(200f, 100f), 300) }
        rule.onRoot().performTouchInput { click(Offset(100f, 110f)) }
        StandIns.await { gestures.size == 2 }
        // The swipe moved the pointer right without a click; the tap clicks there, not where touched.
        val moved = RectF().also { gestures[1].description().getStroke(0).path.computeBounds(it, true) }
        assertTrue(moved.left > 159.5f + 1)
        assertEquals(351.75f, moved.top, 1f)
        assertTrue(app.getSharedPreferences("visor", 0).getBoolean("trackpad", false))
    }

    @Test
    fun fpsTogglePasteAndFavourite() {
        val v = view()
        rule.onNodeWithText("60 fps").performClick()
        rule.shows("30 fps")
        assertEquals(30, v.view.value.maxFps)
        assertEquals(30, app.getSharedPreferences("visor", 0).getInt("fps", 0))
        assertEquals(30, app.sessions.fps)
        rule.onNodeWithContentDescription("Pegar portapapeles").performClick()
        rule.shows("Tu portapapeles está vacío.")
        rule.onNodeWithContentDescription("Añadir a favoritos").performScrollTo().performClick()
        rule.onNodeWithText("Guardar").performClick()
        rule.onNodeWithContentDescription("Desconectar").performScrollTo().performClick()
        rule.shows("Técnico")
        rule.shows(RemoteIdFmt.format(peer.id))
    }

    @Test
    fun droppedLinkReconnectsOnTheSameSid() {
        val first = view()
        // The peer's sharing drops and comes back for the same session.
        val ready = JSONObject().put("sid", first.sid).put("peer", JSONObject().put("name", "Equipo"))
        peer.host!!.close()
        peer.host(ready)
        // (said only after a reconnection that the loss started)
        rule.shows("Conexión recuperada.")
        assertNotSame(first, session())
        assertEquals(first.sid, session().sid)
        assertTrue(session().view.value.connected)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()
    }
}
