/*
 * Draws the white icon for the trackpad toggle from the shared trackpad flag, showing Mouse when
 * the flag is on and TouchApp when it is off, and redraws when the flag changes.
 */
package com.galvotec.remote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mouse
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun ViewerTrackpadIcon(
    trackpad: MutableState<Boolean>
) {
    Icon(
        imageVector = if (trackpad.value) Icons.Rounded.Mouse else Icons.Rounded.TouchApp,
        contentDescription = "Modo mouse o toque",
        tint = Color.White
    )
}
