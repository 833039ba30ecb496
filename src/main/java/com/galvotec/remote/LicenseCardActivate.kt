/*
 * Click handler that validates the typed license code and, when the code is complete, sets waiting
 * and asks activity.app to activate it.
 */
package com.galvotec.remote

import androidx.compose.runtime.MutableState

class LicenseCardActivate(
    private val activity: MainActivity,
    private val code: MutableState<String>,
    private val localErr: MutableState<String?>,
    private val waiting: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        val licCode = normalizeLicense(code.value)
        // An incomplete code only sets localErr. In that case waiting is not touched and no
        // activation request is made.
        if (licCode == null) {
            localErr.value = "Escribe el código completo: PPR-XXXX-XXXX."
            return
        }
        waiting.value = true
        activity.app.activateLicense(licCode)
    }
}

/** El código completo "PPR-XXXX-XXXX" (como lo deja LicenseCardCodeChange), o null si está incompleto. */
fun normalizeLicense(code: String): String? =
    code.trim().uppercase().takeIf { Regex("PPR-[A-Z0-9]{4}-[A-Z0-9]{4}").matches(it) }
