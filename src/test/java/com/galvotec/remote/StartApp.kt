package com.galvotec.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The start. Robolectric is the app's host here: this boots it, starts the stand-ins (AndroidKeyStore
 * and the server on a free loopback port), launches App + MainActivity through their real lifecycle,
 * waits for the server's verdict, prints the texts on screen and writes target/screen.png.
 *   mvn -B test-compile exec:exec@start   (-Dremote.runSeconds=N keeps the app running N s more)
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = mainActivityRule()

    @Test
    fun start() {
        val app = rule.activity.app
        rule.waitUntil(30_000) { app.signaling.state.value.let { it == SigState.ONLINE || it == SigState.REJECTED } }
        val end = System.nanoTime() + System.getProperty("remote.runSeconds", "0").toLong() * 1_000_000_000
        while (System.nanoTime() < end) { rule.mainClock.advanceTimeBy(100); ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        rule.waitForIdle()
        println("Servidor: ${StandIns.server.url} · señalización: ${app.signaling.state.value}")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla: target/screen.png (${bmp.width}×${bmp.height})")
    }

    private fun printTexts(n: SemanticsNode) {
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
            .filter { it.isNotBlank() }.forEach { println("  $it") }
        n.children.forEach { printTexts(it) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
