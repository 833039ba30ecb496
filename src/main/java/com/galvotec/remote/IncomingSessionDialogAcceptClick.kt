package com.galvotec.remote

internal class IncomingSessionDialogAcceptClick(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Forwards to the activity, which starts the screen projection request.
        activity.requestProjection()
    }
}
