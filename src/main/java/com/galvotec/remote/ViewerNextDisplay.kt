package com.galvotec.remote

import androidx.compose.runtime.State

internal class ViewerNextDisplay(
    private val session: ViewerSession,
    private val view: State<RemoteView>
) : () -> Unit {
    override fun invoke() {
        // Switch to the display after the active one, wrapping around to the first.
        val idx = view.value.displays.indexOfFirst {
            it.first == view.value.activeDisplay
        }
        session.selectDisplay(view.value.displays[(idx + 1) % view.value.displays.size].first)
    }
}
