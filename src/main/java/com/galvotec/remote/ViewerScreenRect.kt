package com.galvotec.remote

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * [x, y, w, h] del frame remoto en pantalla: ajustado a la caja (content-fit, centrado), escalado
 * por el zoom y desplazado por el pan. Sin frame todavía ocupa toda la caja.
 */
internal fun viewerScreenRect(box: MutableState<IntSize>, frame: MutableState<IntSize>, pan: MutableState<Offset>, zoom: MutableFloatState): FloatArray {
    val bw = box.value.width.toFloat(); val bh = box.value.height.toFloat()
    val f = frame.value
    val s = if (f.width > 0 && f.height > 0) minOf(bw / f.width, bh / f.height) else 0f
    val w = if (s > 0f) f.width * s else bw
    val h = if (s > 0f) f.height * s else bh
    val z = zoom.floatValue
    return floatArrayOf(pan.value.x + (bw - w) / 2f * z, pan.value.y + (bh - h) / 2f * z, w * z, h * z)
}

/** Vuelve al encuadre completo: sin zoom ni desplazamiento. */
internal fun resetViewerZoom(zoom: MutableFloatState, pan: MutableState<Offset>) {
    zoom.floatValue = 1f
    pan.value = Offset.Zero
}
