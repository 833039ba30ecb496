package com.galvotec.remote

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.cancel
import org.robolectric.shadows.ShadowLooper
import standin.AndroidKeyStoreStandIn
import standin.ServerStandIn

/**
 * What the start and every test class begin with, before App is created: the AndroidKeyStore
 * stand-in and a fresh server stand-in on a free loopback port, which the galvotec.server setting
 * points at. After each test its App stops, so the next test's App is the only one signed in.
 */
object StandIns {
    lateinit var server: ServerStandIn

    fun start() {
        AndroidKeyStoreStandIn.install()
        server = ServerStandIn().start()
        System.setProperty("galvotec.server", server.url)
    }

    fun stop(app: App) {
        app.sessions.endLocal("user")
        app.scope.cancel()
    }

    /** Waits (pumping the main looper) until [done], for at most [ms]. */
    fun await(ms: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** Test code marks the app's device licensed and waits until it is signed in. */
    fun signIn(app: App) {
        await { app.signaling.state.value.let { it == SigState.REJECTED || it == SigState.ONLINE } }
        server.license(app.identity.remoteId!!)
        await { app.signaling.state.value == SigState.ONLINE }
    }
}

/** The start's and the tests' rule, its effects and Recomposer on the main thread (see MainThreadTestDispatcher). */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(MainThreadTestDispatcher())

/** Waits until a node shows [text]. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
