/*
 * Clears waiting once the signature state is REJECTED. Any other state leaves waiting unchanged.
 */
package com.galvotec.remote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun LicenseCardSignatureEffect(st: State<SigState>, waiting: MutableState<Boolean>) {
    if (st.value == SigState.REJECTED) waiting.value = false
}
