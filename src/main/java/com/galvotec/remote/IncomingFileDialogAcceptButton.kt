package com.galvotec.remote

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable

@Composable
fun IncomingFileDialogAcceptButton(files: FileTransfers, ask: Transfer) {
    // The click accepts this transfer. The label comes from IncomingFileDialogAcceptLabel.
    Button(onClick = IncomingFileDialogAcceptClick(files, ask), content = @Composable { IncomingFileDialogAcceptLabel() })
}
