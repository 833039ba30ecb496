package com.galvotec.remote

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun IncomingFileDialogRejectButton(files: FileTransfers, ask: Transfer) {
    // The click rejects this transfer. The label comes from IncomingFileDialogRejectLabel.
    TextButton(onClick = IncomingFileDialogRejectClick(files, ask), content = @Composable { IncomingFileDialogRejectLabel() })
}
