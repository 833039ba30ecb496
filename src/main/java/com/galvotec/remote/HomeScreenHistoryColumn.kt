/*
 * Renders a heading and the first ten session records from history as rows through
 * activity.ListRow. Each JSONObject record supplies an outgoing or incoming icon from its role,
 * the peer name, and a subtitle made of the formatted peer id, the local date and time, and a
 * status. For received calls the subtitle also gets the peer IP, unless the IP is empty or the
 * literal "null" that optString returns for JSON null.
 */
package com.galvotec.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallMade
import androidx.compose.material.icons.rounded.CallReceived
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

@Composable
fun HomeScreenHistoryColumn(history: State<List<JSONObject>>, activity: MainActivity, target: MutableState<String>) {
    Column(
        Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Historial", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        history.value.take(10).forEach { s ->
            val amCaller = s.optString("role") == "controller"
            // A missing or unparsable requestedAt falls back to 0, so the row shows the epoch
            // moment in local time instead of throwing.
            val ts = runCatching { Instant.parse(s.optString("requestedAt")).toEpochMilli() }.getOrDefault(0L)
            // Active sessions read "en curso". Otherwise endReason is looked up in
            // MainActivity.REASONS, falling back to the raw state string.
            val row = if (s.optString("state") == "active") "en curso"
                else MainActivity.REASONS[s.optString("endReason")] ?: s.optString("state")
            activity.ListRow(
                if (amCaller) Icons.Rounded.CallMade else Icons.Rounded.CallReceived,
                s.optString("peerName"),
                "${RemoteIdFmt.format(s.optString("peerId"))} · ${SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(ts))} · $row" +
                    (if (amCaller) "" else if (s.optString("peerIp").isNotEmpty() && s.optString("peerIp") != "null") " · ${s.optString("peerIp")}" else ""),
                // Tapping a row puts its peer id into target, formatted.
                HistoryPeerIdAction(s, target),
            )
        }
    }
}
