package com.galvotec.remote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class IncomingSessionDialogText(private val inc: Ui.Incoming) {
    @Composable
    operator fun invoke() {
        // "y CONTROLAR" appears only while ControlService.enabled is true at composition, so the
        // request names the control as well.
        Text(
            "${inc.fromName} (ID ${RemoteIdFmt.format(inc.from)}) quiere VER" +
                    "${if (ControlService.enabled) " y CONTROLAR" else ""} este teléfono.\n\n" +
                    "Desde ${inc.ip}. Solo acepte si usted pidió ayuda. " +
                    "Podrá detenerlo en cualquier momento desde la notificación."
        )
    }
}
