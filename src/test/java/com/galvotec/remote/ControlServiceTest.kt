/*
 * Robolectric test that feeds viewer input to ControlService and checks the accessibility gestures
 * it dispatches. It connects the service by calling onServiceConnected through reflection. It
 * sends JSON "mm" and "mb" messages through ControlService.input and reads the gestures that the
 * Robolectric shadow records. Input sent before setSessionActive(true) must give no gesture; after
 * it, the button and move sequences become strokes.
 */
package com.galvotec.remote

import android.graphics.RectF
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ControlServiceTest {
    /**
     * JUnit builds one instance per test, so each test gets its own service.
     */
    private val control = Robolectric.buildService(ControlService::class.java).create()
    /**
     * A getter, so each read returns every gesture dispatched so far.
     */
    private val gestures get() = shadowOf(control.get()).gesturesDispatched

    @After
    fun stop() {
        control.unbind()
        // The session flag is set through ControlService itself rather than this instance, so it
        // is cleared here to keep it out of the next test.
        ControlService.setSessionActive(false)
        StandIns.stop(ApplicationProvider.getApplicationContext())
    }

    /**
     * Builds {"t": t} and puts kv as name/value pairs in order, so input("mb", "b", "l", "d",
     * true) sends {"t":"mb","b":"l","d":true}; kv needs an even count.
     */
    private fun input(t: String, vararg kv: Any) =
        ControlService.input(JSONObject().put("t", t).apply { kv.toList().chunked(2).forEach { put(it[0] as String, it[1]) } })

    @Test
    fun viewerInputBecomesGesturesOnlyDuringASession() {
        // The test calls onServiceConnected through reflection in place of the system, and the
        // next line checks that this sets ControlService.enabled.
        ReflectionHelpers.callInstanceMethod<Unit>(control.get(), "onServiceConnected")
        assertTrue(ControlService.enabled)
        input("mb", "b", "l", "d", true); input("mb", "b", "l", "d", false)
        assertEquals(0, gestures.size)

        ControlService.setSessionActive(true)
        // Normalised x maps onto pixels 0 to width-1, so x 0.1 lands at 0.1 * (width - 1).
        val w = control.get().resources.displayMetrics.widthPixels - 1f
        // drag: down, two moves, up -> one stroke through the moves
        input("mm", "x", 0.1, "y", 0.1); input("mb", "b", "l", "d", true)
        input("mm", "x", 0.5, "y", 0.1); input("mm", "x", 0.9, "y", 0.1); input("mb", "b", "l", "d", false)
        val drag = RectF().also { gestures[0].description().getStroke(0).path.computeBounds(it, true) }
        assertEquals(0.1f * w, drag.left, 0.5f)
        assertEquals(0.9f * w, drag.right, 0.5f)
        // right button without moving: a long press; left: a tap
        input("mb", "b", "r", "d", true); input("mb", "b", "r", "d", false)
        input("mb", "b", "l", "d", true); input("mb", "b", "l", "d", false)
        // drop(1) skips the drag stroke, leaving the long press at 700 ms and the tap at 50 ms.
        assertEquals(listOf(700L, 50L), gestures.drop(1).map { it.description().getStroke(0).duration })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()
    }
}
