package com.galvotec.remote

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONObject

/**
 * Servicio de accesibilidad por el que el anfitrión ejecuta la entrada del técnico: toques,
 * pulsaciones largas, arrastres y desplazamientos en coordenadas normalizadas (0..1 de la
 * pantalla) con dispatchGesture, y texto y teclas en el campo con foco. Solo actúa durante una
 * sesión activa.
 */
class ControlService : AccessibilityService() {
    private var x = 0.5f
    private var y = 0.5f
    // Trazo del botón presionado: se arma con los movimientos y se ejecuta al soltar.
    private var stroke: Path? = null
    private var button = "l"
    private var downAt = 0L
    private var moved = false

    override fun onServiceConnected() { instance = this }
    override fun onUnbind(intent: Intent?): Boolean { instance = null; return super.onUnbind(intent) }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    private fun px(nx: Float) = nx.coerceIn(0f, 1f) * (resources.displayMetrics.widthPixels - 1)
    private fun py(ny: Float) = ny.coerceIn(0f, 1f) * (resources.displayMetrics.heightPixels - 1)

    @Synchronized
    private fun onInput(m: JSONObject) {
        when (m.optString("t")) {
            "mm" -> {
                val nx = m.optDouble("x", x.toDouble()).toFloat(); val ny = m.optDouble("y", y.toDouble()).toFloat()
                // The viewer repeats the position before each button: only a new point is a move.
                if (nx != x || ny != y) stroke?.let { it.lineTo(px(nx), py(ny)); moved = true }
                x = nx; y = ny
            }
            "mb" -> if (m.optBoolean("d")) {
                stroke = Path().apply { moveTo(px(x), py(y)) }
                button = m.optString("b"); downAt = SystemClock.uptimeMillis(); moved = false
            } else stroke?.let { p ->
                stroke = null
                // Arrastre con su duración real; sin movimiento: toque, o pulsación larga con el botón derecho.
                gesture(p, when {
                    moved -> (SystemClock.uptimeMillis() - downAt).coerceIn(50L, 3_000L)
                    button == "r" -> 700L
                    else -> 50L
                })
            }
            "mw" -> {
                val d = m.optInt("dy") * resources.displayMetrics.density
                gesture(Path().apply { moveTo(px(x), py(y)); lineTo(px(x), (py(y) + d).coerceIn(0f, py(1f))) }, 150L)
            }
            "txt" -> focused()?.let { setText(it, it.text?.toString().orEmpty() + m.optString("s")) }
            "kb" -> if (m.optBoolean("d")) focused()?.let { n ->
                val cur = n.text?.toString().orEmpty()
                when (m.optString("code")) {
                    "Backspace" -> setText(n, cur.dropLast(1))
                    "Enter" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        n.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
                    else setText(n, cur + "\n")
                }
            }
        }
    }

    private fun gesture(p: Path, ms: Long) =
        dispatchGesture(GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(p, 0, ms)).build(), null, null)

    private fun focused(): AccessibilityNodeInfo? = findFocus(AccessibilityNodeInfo.FOCUS_INPUT)

    private fun setText(n: AccessibilityNodeInfo, text: String) = n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT,
        Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) })

    companion object {
        @Volatile private var instance: ControlService? = null
        @Volatile private var sessionActive = false

        /** El usuario activó el servicio: el técnico puede controlar, además de ver. */
        val enabled: Boolean get() = instance != null

        fun setSessionActive(active: Boolean) { sessionActive = active }

        /** Entrada del técnico (mm, mb, mw, txt, kb); sin sesión activa o sin servicio se ignora. */
        fun input(m: JSONObject) { if (sessionActive) instance?.onInput(m) }
    }
}
