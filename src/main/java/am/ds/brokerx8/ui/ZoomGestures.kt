/*
 * Tracks one touch from the first finger down until every finger lifts, applying pinch zoom and
 * pan to the shared scale and offset.
 */
package am.ds.brokerx8.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

suspend fun AwaitPointerEventScope.zoomGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    awaitFirstDown(requireUnconsumed = false)
    while (true) {
        val event = awaitPointerEvent()
        // Two fingers, or one finger while zoomed in, drive zooming, so a zoomed image can be
        // dragged.
        if (event.changes.count { it.pressed } > 1 || scale.floatValue > 1f) {
            // Scale stays between 1 and 5; a scale of 4 pinched by 1.5 gives 6, which is clamped
            // to 5.
            scale.floatValue = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
            offset.value = if (scale.floatValue > 1f) offset.value + event.calculatePan() else Offset.Zero
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
        if (event.changes.none { it.pressed }) break
    }
}
