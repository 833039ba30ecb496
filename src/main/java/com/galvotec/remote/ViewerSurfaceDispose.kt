/*
 * Tears down the host-video renderer: detaches it from the session first, then releases it.
 */
package com.galvotec.remote

import org.webrtc.SurfaceViewRenderer

internal class ViewerSurfaceDispose(private val session: ViewerSession) : (SurfaceViewRenderer) -> Unit {
    override fun invoke(r: SurfaceViewRenderer) {
        session.attach(null)
        r.release()
    }
}
