/*
 * Function object that shows the viewer bar by setting the shared barOpen flag to true.
 */
package com.galvotec.remote

import androidx.compose.runtime.MutableState

internal class ViewerBarOpen(
    private val barOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        barOpen.value = true
    }
}
