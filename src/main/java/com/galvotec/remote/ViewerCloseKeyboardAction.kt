package com.galvotec.remote

import androidx.compose.runtime.MutableState

// Este botón cierra el teclado de UN tiro.
internal class ViewerCloseKeyboardAction(private val keyboard: MutableState<Boolean>) : () -> Unit {
    /**
     * Only clears the flag, so repeated taps leave it hidden.
     */
    override fun invoke() {
        keyboard.value = false
    }
}
