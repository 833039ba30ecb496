package com.galvotec.remote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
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
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.app

    @Before
    fun signIn() = StandIns.signIn(app)

    @After
    fun stop() = StandIns.stop(app)

    @Test
    fun licensedDeviceIsOnlineAndShowsItsFormattedId() {
        rule.onNodeWithText(RemoteIdFmt.format(app.identity.remoteId!!)).assertIsDisplayed()
        rule.onNodeWithText("En línea").assertIsDisplayed()
        rule.onNodeWithText("Controlar otro equipo").assertIsDisplayed()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()
    }
}
