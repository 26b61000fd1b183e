/*
 * Pinch and drag update the same scale and offset states: each zoom factor multiplies the scale,
 * which is clamped to 1 through 5, and panning moves the image only while it is zoomed.
 */
package de.bridato.eltern

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.albumPhotoViewerTransformGestures(
    scale: MutableState<Float>,
    offX: MutableState<Float>,
    offY: MutableState<Float>,
) { detectTransformGestures { _, pan, zoom, _ ->
                        scale.value = (scale.value * zoom).coerceIn(1f, 5f)
                        // Example: scale 1.2 times zoom 0.5 clamps to 1, so any pan is dropped and
                        // both offsets snap back to zero.
                        if (scale.value > 1f) { offX.value += pan.x; offY.value += pan.y }
                        else { offX.value = 0f; offY.value = 0f }
                    } }
