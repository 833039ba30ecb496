package com.galvotec.remote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

// Sube el teclado del técnico si el cursor está en un campo de texto del
// host. Espera antes de mirar: larga (~450ms) o corta (200ms) con TRACKPAD
// activo.
internal suspend fun viewerKeyboardAutoRaise(session: ViewerSession, trackpad: MutableState<Boolean>, keyboard: MutableState<Boolean>) {
    var keyboardShown by keyboard

    delay(if (trackpad.value) 200L else 450L)

    // Read once after the wait; when not text, the keyboard is left unchanged.
    val atText = session.view.value.cursorIsText
    if (atText) {
        // Si ya estaba arriba, lo bajo primero y luego lo vuelvo a subir ->
        // se produce la transición false -> true.
        if (keyboardShown) {
            keyboardShown = false
            // The pause lets the false value be seen before true is set again.
            delay(60L)
        }
        keyboardShown = true
    }
}

/**
 * Each call flips the keyboard flag between shown and hidden.
 */
internal class ViewerKeyboardToggle(
    private val keyboard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        keyboard.value = !keyboard.value
    }
}
