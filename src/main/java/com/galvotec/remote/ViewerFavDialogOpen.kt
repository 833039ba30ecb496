/*
 * Function object that sets the shared favDialog flag to true each time it is invoked.
 */
package com.galvotec.remote

import androidx.compose.runtime.MutableState

internal class ViewerFavDialogOpen(
    private val favDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        favDialog.value = true
    }
}
