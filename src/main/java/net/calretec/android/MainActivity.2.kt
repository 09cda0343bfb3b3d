package net.calretec.android

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the animated scroll finishes; call from a coroutine scope.
 */
suspend fun scrollToItem(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}
