/*
 * Message text giving the incoming file's name, its size formatted by MainActivity.fmtSize, and
 * the save folder.
 */
package com.galvotec.remote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun IncomingFileDialogText(ask: Transfer) {
    Text("El otro equipo quiere enviarte \"${ask.name}\" (${MainActivity.fmtSize(ask.size)}).\nSe guardará en Descargas › GalvoTec Remote.")
}
