/*
 * Paints one fixed bitmap stretched to fill the whole draw area, ignoring its aspect ratio.
 */
package com.galvotec.remote

import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

internal class ViewerImageDraw(private val img: ImageBitmap) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // The target size is rounded to whole pixels, so a 100.4 × 50.6 area draws at 100 × 51.
        drawScope.drawImage(img, dstSize = IntSize(drawScope.size.width.roundToInt(), drawScope.size.height.roundToInt()), filterQuality = FilterQuality.Medium)
    }
}
