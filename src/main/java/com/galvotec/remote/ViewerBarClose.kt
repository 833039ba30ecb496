/*
 * Function object that hides the viewer bar by setting the shared barOpen flag to false.
 */
package com.galvotec.remote

import androidx.compose.runtime.MutableState

internal class ViewerBarClose(
    private val barOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        barOpen.value = false
    }
}
