/*
 * Draws the activation card that asks for a license code and starts its verification.
 * MainActivityLicenseCard2 holds three shared states, code, localErr and waiting, which it reads
 * to build the field, the message line and the button. Typing is passed to LicenseCardCodeChange
 * and the button to LicenseCardActivate, which both get the same states. The card reacts to their
 * writes when it recomposes.
 */
package com.galvotec.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * msg is the fallback message. It is shown only while localErr is null and no verification is in
 * progress.
 */
internal class MainActivityLicenseCard2(private val msg: String, private val code: MutableState<String>, private val localErr: MutableState<String?>, private val waiting: MutableState<Boolean>, private val activity: MainActivity) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Icon(Icons.Rounded.Key, null, Modifier.size(32.dp), tint = Brand)
            Text("Activa DemoApp", color = Color.White, fontSize = 20.sp,
                fontWeight = FontWeight.Bold)
            Text(
                "Para usar la app necesitas el código de activación que te dio " +
                    "tu proveedor de soporte.",
                color = Muted, fontSize = 14.sp
            )
            OutlinedTextField(
                value = TextFieldValue(code.value, TextRange(code.value.length)),
                onValueChange = remember { LicenseCardCodeChange(code, localErr) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(fontSize = 20.sp, fontFamily = FontFamily.Monospace,
                    letterSpacing = 2.sp),
                label = { Text("Código de activación") },
                placeholder = { Text("XXXX-XXXX-XXXX") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters,
                    autoCorrect = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done),
                shape = RoundedCornerShape(12.dp),
            )
            // localErr takes precedence. Otherwise msg shows only while not waiting. For example,
            // with localErr null and waiting true, shown is null and no line is drawn.
            val shown = localErr.value ?: if (!waiting.value) msg else null
            if (shown != null) Text(shown, color = Bad, fontSize = 13.sp)
            Button(
                onClick = LicenseCardActivate(activity, code, localErr, waiting),
                enabled = !waiting.value,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                // While waiting, the label becomes a small white spinner followed by the
                // "Verificando…" text.
                if (waiting.value) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp)); Text("Verificando…")
                } else Text("Activar")
            }
        }
    }
}
