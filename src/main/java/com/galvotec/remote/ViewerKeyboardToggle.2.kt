package com.galvotec.remote

import androidx.compose.runtime.MutableState

/**
 * Each call flips the keyboard flag between shown and hidden.
 */
internal class ViewerKeyboardToggle(
    private val keyboard: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        keyboard.value = !(keyboard.value)
    }
}
