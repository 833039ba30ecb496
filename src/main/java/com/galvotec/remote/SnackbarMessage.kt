package com.galvotec.remote

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * White message with fixed padding. msg is fixed at construction, so different text needs a new
 * instance.
 */
internal class SnackbarMessage(private val msg: String) {
    @Composable
    operator fun invoke() {
        Text(
            msg, color = Color.White,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
        )
    }
}
