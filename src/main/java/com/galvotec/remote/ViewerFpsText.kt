/*
 * Composable for a row that shows the view's maxFps as small white text, such as "60 fps", and
 * recomposes whenever the view state changes.
 */
package com.galvotec.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ViewerFpsText(
    view: State<RemoteView>
) {
    Text(view.value.maxFps.toString() + " fps", color = Color.White, fontSize = 12.sp)
}
