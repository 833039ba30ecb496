/*
 * Reformats each text-field edit into the PPR-XXXX-XXXX shape and clears any local error.
 */
package com.galvotec.remote

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

class LicenseCardCodeChange(
    private val code: MutableState<String>,
    private val localErr: MutableState<String?>,
) : (TextFieldValue) -> Unit {
    override fun invoke(v: TextFieldValue) {
        val clean = v.text.uppercase().filter { ch -> ch.isLetterOrDigit() }
        // Example: "ppr ab12cd34ef" becomes "PPRAB12CD34EF" after uppercasing and filtering, then
        // "AB12CD34" after dropping PPR and keeping eight characters, then "PPR-AB12-CD34".
        val body = (if (clean.startsWith("PPR")) clean.drop(3) else clean).take(8)
        code.value =
            if (body.isEmpty()) ""
            else "PPR-" + body.take(4) + (if (body.length > 4) "-" + body.drop(4) else "")
        localErr.value = null
    }
}
