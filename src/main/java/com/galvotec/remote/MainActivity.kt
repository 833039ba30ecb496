package com.galvotec.remote

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Colores de marca. */
private val Bg = Color(0xFF0B1020)
/**
 * Each value is ARGB: the leading 0xFF makes it fully opaque, and the remaining six hex digits are
 * red, green and blue.
 */
private val Panel = Color(0xFF121A2E)
private val Line = Color(0xFF223050)
private val Brand = Color(0xFF2F6BFF)
private val Ok = Color(0xFF22C55E)
private val Bad = Color(0xFFEF4444)
private val Warn = Color(0xFFF59E0B)
private val Muted = Color(0xFF8B97B3)

/** Añade desplazamiento vertical con un estado de scroll recordado. */
@Composable
private fun Modifier.verticalScrollCompat(): Modifier =
    this.then(Modifier.verticalScroll(rememberScrollState()))
