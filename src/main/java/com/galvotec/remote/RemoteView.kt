package com.galvotec.remote

import android.graphics.Bitmap

/**
 * Modelo de vista del viewer remoto: conexión, selector de pantallas,
 * cursor remoto con su forma y el indicador de calidad (RTT / bitrate auto / fps máx).
 */
data class RemoteView(
    val connected: Boolean = false,
    val displays: List<Pair<Int, String>> = emptyList(),
    val activeDisplay: Int = 0,
    val cursorX: Float = -1f,
    val cursorY: Float = -1f,
    val cursorVisible: Boolean = false,
    val cursorShape: Bitmap? = null,   // forma real del cursor remoto
    val cursorHotX: Int = 0,
    val cursorHotY: Int = 0,
    val cursorIsText: Boolean = false, // cursor de texto (IBeam)
    val route: String = "",
    val rttMs: Int = 0,
    val autoKbps: Int = 0,
    val maxFps: Int = 60,
)
