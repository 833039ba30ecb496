/*
 * Sends the phone's clipboard text to the remote session and posts a notice that tells the user
 * what happened.
 */
package com.galvotec.remote

import android.content.ClipboardManager
import android.content.Context

internal class ViewerPasteClipboard(
    private val context: Context,
    private val activity: MainActivity,
    private val session: ViewerSession
) : () -> Unit {
    override fun invoke() {
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip
        // Only the first clip item is used, and a missing clip, zero items or null text each end
        // up as an empty string.
        val text = clip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
            ?: ""
        // Empty text, including a copied empty string, sends nothing to the session and only shows
        // a warning.
        if (text.isEmpty()) {
            activity.app.sessions.notice.value = "Tu portapapeles está vacío."
        } else {
            session.sendClipboard(text)
            activity.app.sessions.notice.value = "Portapapeles enviado: pega con Ctrl+V en el equipo."
        }
    }
}
