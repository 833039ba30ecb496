package com.galvotec.remote

import androidx.compose.runtime.MutableState

/** La casilla fija el acceso desatendido al valor marcado. */
internal class UnattendedChange(private val unattended: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        unattended.value = checked
    }
}
