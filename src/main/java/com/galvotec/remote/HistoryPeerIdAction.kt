package com.galvotec.remote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Copia el peerId de una entrada del historial al campo de ID destino, ya formateado.
internal class HistoryPeerIdAction(
    private val peerJson: JSONObject,
    private val target: MutableState<String>,
) : () -> Unit {
    /**
     * optString does not throw when "peerId" is missing. The result overwrites whatever the field
     * held.
     */
    override fun invoke() {
        target.value = RemoteIdFmt.format(peerJson.optString("peerId"))
    }
}
