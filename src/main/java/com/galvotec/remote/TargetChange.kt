package com.galvotec.remote

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** El campo de ID destino guarda solo los dígitos, en grupos de tres ("123 456 782"). */
internal class TargetChange(private val target: MutableState<String>) : (TextFieldValue) -> Unit {
    override fun invoke(v: TextFieldValue) {
        target.value = RemoteIdFmt.format(v.text)
    }
}
