package com.galvotec.remote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Contenido de la tarjeta "Controlar otro equipo" de HomeScreen:
// ID destino, acceso desatendido opcional, botón de conexión y favoritos.
internal class HomeScreenConnectCard(
    private val ui: Ui,
    private val target: MutableState<String>,
    private val unattended: MutableState<Boolean>,
    private val unattPass: MutableState<String>,
    private val pendingConnect: MutableState<Pair<String, String?>?>,
    private val sig: State<SigState>,
    private val favs: State<List<Pair<String, String>>>,
    private val activity: MainActivity,
) {
    /**
     * The card's ColumnScope is not used; content is laid out in its own padded Column.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Controlar otro equipo",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // remember has no keys, so the handler built on first composition is reused
            // afterwards. It holds the MutableState objects themselves, not their values at that
            // moment.
            val go = remember { ConnectClickAction(target, unattended, unattPass, pendingConnect) }
            OutlinedTextField(
                // El cursor queda siempre al final del ID formateado
                value = TextFieldValue(
                    text = target.value,
                    selection = TextRange(target.value.length)
                ),
                onValueChange = remember { TargetChange(target) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("ID remoto") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Go
                ),
                keyboardActions = KeyboardActions(onGo = { go() }),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // The whole row is clickable, so tapping the label also toggles the option. The
            // Checkbox keeps its own change handler.
            Row(
                modifier = Modifier.clickable(onClick = remember { UnattendedToggle(unattended) }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = unattended.value,
                    onCheckedChange = remember { UnattendedChange(unattended) }
                )
                Text(
                    text = "Acceso desatendido (sin que nadie acepte)",
                    color = Muted,
                    fontSize = 13.sp
                )
            }
            // The password field is composed only while unattended is on. Hiding it does not clear
            // unattPass here, so a typed password survives toggling.
            if (unattended.value) {
                OutlinedTextField(
                    value = unattPass.value,
                    onValueChange = remember { UnattPassChange(unattPass) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Contraseña") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    shape = RoundedCornerShape(12.dp)
                )
            }
            // The button is enabled only while ui is Idle and signaling is ONLINE. busy only
            // affects what ConnectButtonLabel shows while a request is in flight.
            val busy = ui is Ui.Requesting
            // Solo se puede conectar con señalización en línea y sin otra sesión en curso
            val enabled = !busy && sig.value == SigState.ONLINE && ui is Ui.Idle
            Button(
                onClick = go,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = enabled,
                shape = RoundedCornerShape(12.dp),
                content = { with(ConnectButtonLabel(busy)) { Content() } }
            )
            // favs is read once, so the header check and the loop work on the same list.
            val favsList = favs.value
            if (favsList.isNotEmpty()) {
                Text(text = "Favoritos", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                for ((fid, label) in favsList) {
                    // SelectDeviceAction is rebuilt on every recomposition without remember, so it
                    // always gets the ui value from the latest composition.
                    activity.ListRow(
                        icon = Icons.Rounded.Star,
                        title = label.ifBlank { "Sin nombre" },
                        subtitle = RemoteIdFmt.format(fid),
                        onClick = SelectDeviceAction(fid, ui, target, pendingConnect),
                        trailing = { RemoveFavoriteButton(activity, fid).Content() }
                    )
                }
            }
        }
    }
}
