/*
 * Asks the session for info first, then passes the "info" key to onSheet.
 */
package com.galvotec.remote

internal class ViewerInfoAction(
    private val session: ViewerSession,
    private val onSheet: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        session.requestInfo()
        onSheet("info")
    }
}
