/*
 * Builds a pointer handler that turns a long upward swipe on an unenlarged photo page into typing
 * mode. The enlarged flag is read once when the handler starts, so while it is true no drags are
 * tracked.
 */
package am.ds.brokerx8.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp

fun zoomedPhotosDragHandler(
    enlarged: State<Boolean>,
    ids: List<Int>,
    pager: PagerState,
    currentQuantOf: State<(Int) -> Double?>,
    typing: MutableState<Boolean>
): PointerInputEventHandler = PointerInputEventHandler {
    if (!enlarged.value) {
        // Sums the signed vertical movement of one drag, where negative means upward, and is reset
        // at each drag start.
        var total = 0f
        detectVerticalDragGestures(
            onDragStart = { total = 0f },
            // An upward drag of more than 64dp on a page with a quantity switches to typing
            onDragEnd = { if (total < -64.dp.toPx() && currentQuantOf.value(ids[pager.currentPage]) != null) typing.value = true },
            onVerticalDrag = { _, amount -> total += amount }
        )
    }
}
