package com.galvotec.remote

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

// Renderer del video del host: content-fit + hardware scaler. Se conecta a
// la sesión viva y reporta la resolución del frame.
internal class ViewerSurfaceFactory(private val session: ViewerSession, private val frame: MutableState<IntSize>) : (Context) -> SurfaceViewRenderer {
    override fun invoke(c: Context): SurfaceViewRenderer {
        val r = SurfaceViewRenderer(c)
        // Init before attaching, so frames reach a ready renderer and resolution changes update frame.
        r.init(Rtc.egl.eglBaseContext, ViewerFrameResolutionListener(frame))
        r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        r.setEnableHardwareScaler(true)
        session.attach(r)
        return r
    }
}
