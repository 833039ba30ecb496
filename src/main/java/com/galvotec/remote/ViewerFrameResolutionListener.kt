package com.galvotec.remote

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import org.webrtc.RendererCommon

// Resolución NATIVA del video. Con rotación de 90/270 grados se intercambian
// ancho y alto.
class ViewerFrameResolutionListener(private val frame: MutableState<IntSize>) : RendererCommon.RendererEvents {
    override fun onFirstFrameRendered() {
    }

    override fun onFrameResolutionChanged(w: Int, h: Int, rot: Int) {
        // Quarter turns swap sides, e.g. 640x480 at 90 gives 480x640.
        frame.value = if (rot % 180 == 0) IntSize(w, h) else IntSize(h, w)
    }
}
