package com.galvotec.remote

import androidx.compose.runtime.MutableState

internal class SelectDeviceAction(
  private val id: String,
  private val state: Ui,
  private val targetState: MutableState<String>,
  private val pendingConnectState: MutableState<Pair<String, String?>?>,
) : () -> Unit {
  override fun invoke() {
    // The field gets the formatted id, while the pending connect below keeps the raw id.
    targetState.value = RemoteIdFmt.format(id)
    // Connect right away only when no session is in progress
    if (state is Ui.Idle) {
      // A selected device never sends an unattended password.
      pendingConnectState.value = id to null
    }
  }
}
