package com.galvotec.remote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Texto del botón que rechaza un archivo entrante. */
@Composable
fun IncomingFileDialogRejectLabel() {
    Text("Rechazar")
}
