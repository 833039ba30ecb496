package com.galvotec.remote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home screen of a device that test code marked licensed. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = mainActivityRule()
    private val app get() = rule.activity.app
    /**
     * A getter that finds the ID input by its label on each access.
     */
    private val field get() = rule.onNode(hasSetTextAction() and hasText("ID remoto"))

    @Before
    fun signIn() = StandIns.signIn(app)

    @After
    fun stop() = StandIns.stop(app)

    @Test
    fun licensedDeviceIsOnlineAndShowsItsFormattedId() {
        rule.shows("En línea")
        rule.onNodeWithText(RemoteIdFmt.format(app.identity.remoteId!!)).assertIsDisplayed()
        // Only digits are kept and grouped in threes, so "12a3456782" keeps 123456782 and shows
        // "123 456 782".
        field.performTextInput("12a3456782")
        field.assertTextEquals("ID remoto", "123 456 782")
    }

    @Test
    fun signalingComesBackAfterADrop() {
        // The same device signing in elsewhere drops this connection; the app signs in again by itself.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val identity = app.identity
        // Signs in a second time with the app's own remoteId and signAuth, on a scope of its own.
        Signaling(OkHttpClient(), StandIns.server.url, scope, { identity.remoteId!! }, identity::signAuth).start()
        StandIns.await { app.signaling.state.value != SigState.ONLINE }
        // Cancelling that scope ends the second connection, so the app can sign in again.
        scope.cancel()
        StandIns.await { app.signaling.state.value == SigState.ONLINE }
    }

    @Test
    fun favouriteSurvivesARestartConnectsOnTapAndIsRemoved() {
        val peer = Peer(app)
        app.favorites.add(peer.id, "Oficina")
        // Recreating the activity shows that the favourite is kept outside the activity.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Oficina").performScrollTo().performClick()
        rule.shows("Esperando que acepten…")
        field.assertTextEquals("ID remoto", RemoteIdFmt.format(peer.id))
        // Rejects the request that the tap started, using the sid from the connect.incoming
        // message that the Peer received.
        peer.send(JSONObject().put("t", "connect.reject").put("sid", peer.next("connect.incoming").getString("sid")))
        rule.shows("El usuario rechazó la conexión.")
        rule.mainClock.advanceTimeBy(5_000)   // the notice goes
        // The clickable node inside the "Oficina" row removes the favourite, so the list must end
        // up empty.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Oficina"))).performScrollTo().performClick()
        assertEquals(emptyList<Pair<String, String>>(), app.favorites.items.value)
        peer.close()
    }

    @Test
    fun endedSessionIsInTheHistoryAndFillsTheId() {
        val peer = Peer(app)
        val viewer = peer.shareWith(app)
        peer.send(JSONObject().put("t", "session.end").put("sid", viewer.sid).put("reason", "user"))
        rule.shows("Sesión terminada.")
        rule.mainClock.advanceTimeBy(5_000)   // the notice goes
        // The history row starts with the Peer's formatted ID followed by " · ".
        rule.shows("${RemoteIdFmt.format(peer.id)} · ", substring = true)
        val row = rule.onNode(hasText("Técnico") and hasText("finalizada", substring = true))
        // Tapping the history row fills the ID field with that Peer's ID.
        row.performScrollTo().performClick()
        field.assertTextEquals("ID remoto", RemoteIdFmt.format(peer.id))
        peer.close()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()
    }
}
