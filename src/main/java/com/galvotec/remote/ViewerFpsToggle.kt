/*
 * Switches the viewer's frame-rate cap between 30 and 60 and stores the new cap in four places:
 * the live session, the app's sessions object, the "visor" preferences and a notice shown to the
 * user.
 */
package com.galvotec.remote

import android.content.Context
import androidx.compose.runtime.State

internal class ViewerFpsToggle(
    private val session: ViewerSession,
    private val activity: MainActivity,
    private val context: Context,
    private val view: State<RemoteView>
) : () -> Unit {
    override fun invoke() {
        // A cap of 60 or above drops to 30, and anything lower, such as 30 or 45, rises to 60.
        val fps = if (view.value.maxFps >= 60) {
            30
        } else {
            60
        }
        session.setMaxFps(fps)
        activity.app.sessions.fps = fps
        context.getSharedPreferences("visor", Context.MODE_PRIVATE).edit().putInt("fps", fps).apply()
        activity.app.sessions.notice.value = if (fps == 60) {
            "60 fps: imagen más fluida."
        } else {
            "30 fps: imagen más nítida y estable con señal débil."
        }
    }
}
