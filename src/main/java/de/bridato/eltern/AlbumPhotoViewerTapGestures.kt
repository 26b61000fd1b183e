/*
 * Double-tap toggles the zoom shared through these states: a zoomed image resets to scale 1 with
 * zero offsets, and an unzoomed one jumps to 2.5.
 */
package de.bridato.eltern

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.albumPhotoViewerTapGestures(
    scale: MutableState<Float>,
    offX: MutableState<Float>,
    offY: MutableState<Float>,
) { detectTapGestures(onDoubleTap = {
                        if (scale.value > 1f) {
                            // Offsets reset with the scale so the image recenters.
                            scale.value = 1f; offX.value = 0f; offY.value = 0f
                        } else { scale.value = 2.5f }
                    }) }
