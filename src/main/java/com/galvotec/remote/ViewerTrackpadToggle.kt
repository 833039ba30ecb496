/*
 * Flips trackpad mode, saves the new value under "trackpad" in the given preferences and posts a
 * notice that explains the mode now in effect.
 */
package com.galvotec.remote

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class ViewerTrackpadToggle(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val trackpad: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        trackpad.value = !trackpad.value
        // The value is saved after the flip, so the stored value always matches the new state, and
        // apply() writes it asynchronously.
        prefs.edit().putBoolean("trackpad", trackpad.value).apply()
        activity.app.sessions.notice.value = if (trackpad.value) {
            "Modo mouse: desliza para mover el puntero, toca para clic, dos dedos para clic derecho y mantén y arrastra para seleccionar."
        } else {
            "Modo toque: el clic se hace donde tocas."
        }
    }
}
