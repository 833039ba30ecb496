package com.galvotec.remote

import androidx.compose.runtime.MutableState

internal class OpenSheetAction(private val sheet: MutableState<String?>) : (String) -> Unit {
    /**
     * Shows the sheet named by target, replacing any sheet already open.
     */
    override fun invoke(target: String) {
        sheet.value = target
    }
}
