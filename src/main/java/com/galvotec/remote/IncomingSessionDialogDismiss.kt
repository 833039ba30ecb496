package com.galvotec.remote

/**
 * Empty callback. Calling it changes no state.
 */
internal object IncomingSessionDialogDismiss : () -> Unit {
    override fun invoke() {}
}
