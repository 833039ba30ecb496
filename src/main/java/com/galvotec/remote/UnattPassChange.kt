package com.galvotec.remote

import androidx.compose.runtime.MutableState

/** Guarda la contraseña del acceso desatendido tal como se escribe. */
internal class UnattPassChange(private val unattPass: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        unattPass.value = v
    }
}
