package com.galvotec.remote

import androidx.compose.runtime.MutableState

internal class CloseSheetAction(private val sheet: MutableState<String?>) : () -> Unit {
    /**
     * Setting sheet to null closes whichever sheet is open.
     */
    override fun invoke() {
        sheet.value = null
    }
}
