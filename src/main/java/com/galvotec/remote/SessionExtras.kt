package com.galvotec.remote

import android.content.ClipData
import android.content.ClipboardManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** Lo que acompaña a una sesión: chat, portapapeles remoto, datos del equipo y archivos. */
class SessionExtras(private val app: App) {
    // (mío, texto) en orden de llegada.
    val chat = MutableStateFlow<List<Pair<Boolean, String>>>(emptyList())
    val unread = MutableStateFlow(0)
    // Último devinfo del otro equipo.
    val info = MutableStateFlow<JSONObject?>(null)
    var files: FileTransfers? = null
    // Canal de control de archivos; lo conecta la sesión cuando tiene su canal "file".
    var sendFileCtl: (JSONObject) -> Unit = {}

    fun addChat(mine: Boolean, text: String) {
        chat.update { it + (mine to text) }
        if (!mine) unread.update { it + 1 }
    }

    fun onRemoteClipboard(text: String) {
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("remoto", text))
        app.sessions.notice.value = "Portapapeles recibido del otro equipo."
    }
}
