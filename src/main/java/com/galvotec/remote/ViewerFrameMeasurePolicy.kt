package com.galvotec.remote

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

// El renderer SE DIMENSIONA al rect calculado a partir de caja, frame,
// pan y zoom (ancho/alto redondeados, mínimo 1 px) y ocupa todo el espacio
// disponible del layout.
internal class ViewerFrameMeasurePolicy(
    private val box: MutableState<IntSize>,
    private val frame: MutableState<IntSize>,
    private val pan: MutableState<Offset>,
    private val zoom: MutableFloatState,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(scope: MeasureScope, m: Measurable, constraints: Constraints): MeasureResult {
        val r = viewerScreenRect(box, frame, pan, zoom)
        // Rect is x, y, width, height; width and height are clamped to at least 1 px so fixed
        // constraints stay valid.
        val w = r[2].roundToInt().coerceAtLeast(1)
        val h = r[3].roundToInt().coerceAtLeast(1)
        val p = m.measure(Constraints.fixed(w, h))
        // Layout takes the full max size, so the parent stays put while only the child moves with
        // pan and zoom.
        return scope.layout(constraints.maxWidth, constraints.maxHeight) {
            p.placeRelative(r[0].roundToInt(), r[1].roundToInt())
        }
    }
}
