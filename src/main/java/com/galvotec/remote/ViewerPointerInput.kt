/*
 * Turns touches on the viewer into remote mouse actions sent through session, one gesture at a
 * time. While fingers are down, a one-finger drag either presses and drags the left button at the
 * touched point or, in trackpad mode, moves the shared cursor in relative, speed-scaled steps.
 * Two-finger movement is locked once into either wheel scrolling or pinch zoom. Pan, zoom and
 * cursor live in the caller's state objects and are written here. When the last finger lifts, the
 * finger count, duration and movement decide between a right click, a button release, or a left or
 * long-press click.
 */
package com.galvotec.remote

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Gestos del visor. Tocar+deslizar = mover/arrastrar;
// 2 dedos = scroll (vertical)/pellizco (zoom); tap corto = lanza la tarea del teclado.
internal suspend fun PointerInputScope.viewerPointerInput(
    dens: Float, session: ViewerSession, kbScope: CoroutineScope,
    boxSize: MutableState<IntSize>, frameSize: MutableState<IntSize>,
    panOffset: MutableState<Offset>, zoomScale: MutableFloatState,
    trackpadMode: MutableState<Boolean>, curPos: MutableState<Offset>,
    kbMode: MutableState<Boolean>
) {
            // Each pass covers one gesture, from the first finger down until every finger is up,
            // so all the local state below restarts for every gesture.
            awaitEachGesture {
                val down = awaitFirstDown()
                val downAt = SystemClock.uptimeMillis()
                // This is fixed from the down point using the pan and zoom of that moment, and it
                // is where non-trackpad presses and clicks land.
                var gestNorm = MainActivity.norm(boxSize, frameSize, panOffset, zoomScale, down.position)
                var lastNorm = gestNorm
                var pressAt = down.position
                var maxPtrs = 1; var prevCount = 0
                var began = false; var buttonDown = false
                var prevSpan = 0f; var prevCentroid = down.position
                // Clasificacion EXCLUYENTE de 2 dedos: se fija el modo con el 1er dato decisivo:
                // 0 aun decidiendo, 1 scroll, 2 pellizco.
                var pinchMode = 0
                var accScroll = 0f
                // Span y centroide al apoyar el 2.º dedo (referencia para clasificar).
                var startSpan = 0f; var startCentroid = down.position; var pinchStarted = false
                while (true) {
                    val evt = awaitPointerEvent()
                    val pressed = evt.changes.filter { it.pressed }
                    // No finger is still pressed, so the gesture is over and the loop hands off to
                    // the release handling below.
                    if (pressed.isEmpty()) break
                    maxPtrs = maxOf(maxPtrs, pressed.size)
                    if (pressed.size >= 2) {
                        val a = pressed[0].position
                        val b = pressed[1].position
                        val centroid = (a + b) / 2f
                        // The floor of 1 keeps prevSpan non-zero, so the zoom ratio can never
                        // divide by zero.
                        val span = (a - b).getDistance().coerceAtLeast(1f)
                        // A second finger has just landed, so this event only records the
                        // references. Scroll and zoom start from the next event.
                        if (prevCount < 2) {
                            startSpan = span; startCentroid = centroid; pinchStarted = true
                        } else {
                            if (pinchMode == 0) {
                                val ds = abs(span - startSpan)
                                val dc = (centroid - startCentroid).getDistance()
                                when {
                                    // The thresholds scale with density. With dens = 2.75, a span
                                    // change of 70 px against a centroid move of 20 px passes 60.5
                                    // px and 0.6 × 20, so the gesture becomes a pinch.
                                    ds > 22f * dens && ds > 0.6f * dc -> pinchMode = 2
                                    // Once a mode is chosen it never changes for the rest of the
                                    // gesture.
                                    dc > dens * 14f -> pinchMode = 1
                                }
                            }
                            when (pinchMode) {
                                1 -> { // scroll vertical (wheel discreto)
                                    // Upward finger motion adds a positive amount. A 8 px rise
                                    // passes 6, so wheel(24) is sent and the total restarts.
                                    accScroll += prevCentroid.y - centroid.y
                                    if (abs(accScroll) > 6f) {
                                        session.wheel((3 * accScroll).toInt())
                                        accScroll = 0f
                                    }
                                }
                                2 -> { // pellizco → zoom centrado en el pellizco
                                    // For example, with a scale of 2 and a span going from 200 to
                                    // 220, the new scale is 2.2. The result is capped to the range
                                    // 1 to 4.
                                    val newScale = (zoomScale.floatValue * span / prevSpan).coerceIn(1f, 4f)
                                    val f = newScale / zoomScale.floatValue
                                    // The content point under the previous centroid is moved under
                                    // the new centroid, so the zoom follows the fingers.
                                    val off = Offset(
                                        centroid.x - (prevCentroid.x - panOffset.value.x) * f,
                                        centroid.y - (prevCentroid.y - panOffset.value.y) * f
                                    )
                                    panOffset.value = MainActivity.clampPan(boxSize, off, newScale); zoomScale.floatValue = newScale
                                }
                            }
                        }
                        prevSpan = span; prevCentroid = centroid
                    } else if (maxPtrs == 1) {
                        val p = pressed.first()
                        // Movement inside the touch slop still counts as a tap.
                        if (!began && (p.position - down.position).getDistance() >
                            viewConfiguration.touchSlop) {
                            // En Trackpad solo un HOLD (≥400 ms) presiona el boton para arrastrar.
                            if (!trackpadMode.value) { session.button("l", true, gestNorm.x, gestNorm.y); buttonDown = true }
                            else if (SystemClock.uptimeMillis() - downAt >= 400L) { session.button("l", true, curPos.value.x, curPos.value.y); buttonDown = true }
                            // Resetting the reference here means the slop distance is not applied
                            // as cursor motion.
                            pressAt = p.position
                            began = true
                        }
                        if (began) {
                            if (trackpadMode.value) {
                                val delta = p.position - pressAt
                                // delta = DESPLAZAMIENTO del dedo desde el evento anterior: se
                                // normaliza con el ancho/alto visible (zoom).
                                val r = viewerScreenRect(boxSize, frameSize, panOffset, zoomScale)
                                // Curva de velocidad: deslizar lento = PRECISIÓN (mueve menos que el dedo);
                                // deslizar rápido = AMPLIFICA el movimiento.
                                val dT = delta.getDistance()
                                // Slow moves are damped and fast ones amplified. dT = 1 gives 0.4,
                                // dT = 4 gives 0.75, dT = 31 gives 2, and the gain tops out at 2.2
                                // from dT = 36.
                                val g = when {
                                    dT < 2f -> 0.4f
                                    dT < 6f -> 0.75f
                                    else -> 1f + minOf((dT - 6f) / 25f, 1.2f)
                                }
                                // At gain 1, finger travel equal to r[2] pixels sweeps the whole 0
                                // to 1 range. The value is clamped at the edges.
                                curPos.value = Offset(
                                    (curPos.value.x + delta.x * g / r[2]).coerceIn(0f, 1f),
                                    (curPos.value.y + delta.y * g / r[3]).coerceIn(0f, 1f)
                                )
                                session.move(curPos.value.x, curPos.value.y)
                                MainActivity.follow(dens, zoomScale, curPos, boxSize, frameSize, panOffset)
                            } else if (buttonDown) {
                                lastNorm = MainActivity.norm(boxSize, frameSize, panOffset, zoomScale, p.position)
                                curPos.value = lastNorm
                                session.move(lastNorm.x, lastNorm.y)
                            }
                        }
                        // This runs on every one-finger event, so the next trackpad delta is
                        // measured from this event.
                        pressAt = p.position
                    }
                    prevCount = pressed.size
                    // Consuming every change keeps other pointer handlers from acting on the same
                    // touches.
                    evt.changes.forEach { it.consume() }
                }
                val dur = SystemClock.uptimeMillis() - downAt
                // Any gesture that ever had two fingers ends here, never as a left click.
                if (maxPtrs >= 2) {
                    // Toque corto de 2 dedos sin scroll ni pellizco = click derecho.
                    if (pinchMode == 0 && dur < 350L) {
                        // In trackpad mode the click stays where the cursor already is.
                        val at = if (trackpadMode.value) curPos.value
                        else MainActivity.norm(boxSize, frameSize, panOffset, zoomScale,
                            if (!pinchStarted) down.position else startCentroid)
                        session.click("r", at.x, at.y)
                    }
                } else if (buttonDown) {
                    // Soltar el botón presionado por el arrastre.
                    if (trackpadMode.value) session.button("l", false, curPos.value.x, curPos.value.y)
                    else session.button("l", false, lastNorm.x, lastNorm.y)
                } else if (!began) {
                    // Sin arrastre: click que NO mueve el cursor en Trackpad; si no, lleva el cursor
                    // al punto tocado. kind "l" = click IZQ · "r" = menú contextual (toque largo).
                    val kind: String
                    val nx: Float; val ny: Float
                    if (trackpadMode.value) {
                        // A hold of 500 ms or more becomes a right click, so 499 ms is still a
                        // left click.
                        kind = if (dur >= 500L) "r" else "l"
                        nx = curPos.value.x; ny = curPos.value.y
                    } else {
                        kind = if (dur >= 500L) "r" else "l"
                        nx = gestNorm.x; ny = gestNorm.y
                        curPos.value = Offset(nx, ny)
                    }
                    // A short tap also starts the keyboard auto-raise in its own coroutine on
                    // kbScope, so the gesture loop is not held up.
                    session.click(kind, nx, ny)
                    // Tap CORTO (click IZQ) = tarea del teclado.
                    if (dur < 500L) { kbScope.launch { viewerKeyboardAutoRaise(session, trackpadMode, kbMode) } }
                }
            }
}
