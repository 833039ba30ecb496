package com.galvotec.remote

import androidx.compose.runtime.MutableState

internal class ConnectClickAction(
  private val targetState: MutableState<String>,
  private val unattendedState: MutableState<Boolean>,
  private val unattPassState: MutableState<String>,
  private val pendingConnectState: MutableState<Pair<String, String?>?>,
) : () -> Unit {
  override fun invoke() {
    val id = targetState.value
    // The unattended password is only sent when unattended access is switched on
    val pwd = if (unattendedState.value) unattPassState.value else null
    // The id is the field text as shown, which SelectDeviceAction fills with the formatted form
    // rather than the raw id.
    pendingConnectState.value = id to pwd
  }
}
