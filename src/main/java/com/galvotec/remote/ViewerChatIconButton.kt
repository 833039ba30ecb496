package com.galvotec.remote

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Icon button whose click opens the sheet keyed "chat"; the caller supplies the icon.
 */
@Composable
internal fun BoxScope.ViewerChatIconButton(
    onSheet: (String) -> Unit,
    icon: @Composable () -> Unit
) {
    // The click handler is kept across recompositions while onSheet stays the same.
    val onClick = remember(onSheet) {
        {
            onSheet("chat")
        }
    }
    IconButton(onClick = onClick, content = icon)
}
