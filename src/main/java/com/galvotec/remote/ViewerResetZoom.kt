/*
 * Function object that holds the viewer's zoom and pan state and passes both to resetViewerZoom
 * when invoked.
 */
package com.galvotec.remote

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ViewerResetZoom(
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>
) : () -> Unit {
    override fun invoke() {
        resetViewerZoom(zoom, pan)
    }
}
