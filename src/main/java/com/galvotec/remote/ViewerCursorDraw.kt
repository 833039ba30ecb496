/*
 * Draws an arrow-shaped pointer into whatever area it is given, scaled to the area's width, as a
 * white fill with a black outline.
 */
package com.galvotec.remote

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Cursor de flecha dibujado con un Path (sin asset): relleno blanco y borde negro.
internal object ViewerCursorDraw : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val w = drawScope.size.width
        // The outline is laid out on a 22-unit grid. For example, a 44 px wide area gives k = 2,
        // so the tip's lowest point lands at 34 px.
        val k = w / 22f
        val arrow = Path().apply {
            moveTo(0f, 0f); lineTo(0f, 17f * k); lineTo(4.5f * k, 13f * k)
            lineTo(7.5f * k, 20f * k); lineTo(10.5f * k, 18.8f * k); lineTo(7.6f * k, 12f * k)
            lineTo(13.5f * k, 12f * k); close()
        }
        drawScope.drawPath(arrow, color = Color.White)
        // The stroke is drawn after the fill so the outline stays visible on top of the white
        // body.
        drawScope.drawPath(arrow, color = Color.Black, style = Stroke(width = 1.4f * k))
    }
}
