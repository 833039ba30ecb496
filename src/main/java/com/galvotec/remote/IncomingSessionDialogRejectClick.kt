package com.galvotec.remote

internal class IncomingSessionDialogRejectClick(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Rejects the incoming session through the app's shared sessions object.
        activity.app.sessions.reject()
    }
}
