/*
 * Runs inside a suspending pointer-input block, adds up horizontal drag deltas for each gesture,
 * and collapses the menu once the running sum reaches the negative threshold.
 */
package net.calretec.android

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Closes the menu once the accumulated horizontal drag passes the threshold to the left. */
internal suspend fun PointerInputScope.detectSwipeMenuGesture(
    swipeThresholdPx: Float,
    menuExpanded: MutableState<Boolean>,
) {
    var totalDrag = 0f

    detectHorizontalDragGestures(
        onDragStart = { totalDrag = 0f },
        onDragEnd = { totalDrag = 0f },
        onDragCancel = { totalDrag = 0f },
        onHorizontalDrag = { change, dragAmount ->
            totalDrag += dragAmount

            if (totalDrag <= -swipeThresholdPx) {
                menuExpanded.value = false
                // Resetting after a close means more leftward drag must cover the full threshold
                // again. With a threshold of 100, deltas of -60 and -50 reach -110 and close the
                // menu.
                totalDrag = 0f
            }
        }
    )
}
