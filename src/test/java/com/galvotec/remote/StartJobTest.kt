package com.galvotec.remote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @get:Rule
    val rule = mainActivityRule()
    private val app get() = rule.activity.app

    @After
    fun stop() = StandIns.stop(app)

    /**
     * Later steps read the registered ID and the refusal card, so each test waits up to 20 s for
     * that state first.
     */
    private fun refused() = rule.waitUntil(20_000) { app.signaling.state.value == SigState.REJECTED }

    @Test
    fun registrationGivesAValidIdAndABadSignatureIsRefused() {
        refused()
        val id = app.identity.remoteId!!
        assertTrue(RemoteIdFmt.isValid(id))
        // A forged signature over the same key is refused.
        val body = JSONObject().put("publicKey", app.identity.publicKeyB64).put("sig", app.identity.sign("otro texto")).toString()
        val resp = OkHttpClient().newCall(Request.Builder().url(StandIns.server.url + "/api/v1/devices/register")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute()
        assertEquals(400, resp.code)
    }

    @Test
    fun unlicensedDeviceSeesTheCardAndEveryCodeIsRefused() {
        refused()
        rule.onNodeWithText("Activa DemoApp").assertIsDisplayed()
        rule.onNodeWithText("Este equipo no tiene una licencia activa. Escribe tu código de activación.").assertIsDisplayed()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("ppr-ab12")
        rule.onNodeWithText("Activar").performClick()
        // The partial code gets the format hint instead of a server answer.
        rule.onNodeWithText("Escribe el código completo: PPR-XXXX-XXXX.").assertIsDisplayed()
        field.performTextInput("cd34")
        // The field keeps the earlier input and shows it upper-cased with dashes, so ppr-ab12 then
        // cd34 reads PPR-AB12-CD34.
        rule.onNodeWithText("PPR-AB12-CD34").assertIsDisplayed()
        rule.onNodeWithText("Activar").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("El código PPR-AB12-CD34 no es válido o ya fue usado.").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Activar").assertIsDisplayed()
        assertEquals(SigState.REJECTED, app.signaling.state.value)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()
    }
}
