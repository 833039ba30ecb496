/*
 * Renders the content of the connect button. It is a RowScope extension, so it must be called
 * inside a row such as a button's content. The waiting flag, fixed at construction, picks between
 * a spinner with waiting text and the plain connect label.
 */
package com.galvotec.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ConnectButtonLabel(private val waiting: Boolean) {
  @Composable
  fun RowScope.Content() {
    if (waiting) {
      CircularProgressIndicator(
        Modifier.size(18.dp),
        Color.White,
        strokeWidth = 2.dp,
      )
      // Keeps a 10 dp gap between the 18 dp spinner and the text, which the row would otherwise
      // place edge to edge.
      Spacer(Modifier.width(10.dp))
      Text("Esperando que acepten\u2026")
    } else {
      Text("Conectar")
    }
  }
}
