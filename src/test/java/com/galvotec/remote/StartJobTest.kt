package com.galvotec.remote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.app

    @After
    fun stop() = StandIns.stop(app)

    @Test
    fun firstScreenIsTheActivationCardOfTheUnlicensedDevice() {
        rule.waitUntil(20_000) { app.signaling.state.value == SigState.REJECTED }
        rule.onNodeWithText("Activa DemoApp").assertIsDisplayed()
        rule.onNodeWithText("Este equipo no tiene una licencia activa. Escribe tu código de activación.").assertIsDisplayed()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()
    }
}
