package com.galvotec.remote

import androidx.compose.runtime.MutableState

/** Un toque en la fila alterna el acceso desatendido. */
internal class UnattendedToggle(private val unattended: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        unattended.value = !unattended.value
    }
}
