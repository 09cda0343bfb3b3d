package net.calretec.android

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the menu action as a plain no-argument function, holding the states it needs so it can be
 * passed where a callback is expected.
 */
internal class CalretecHomeMenuCallback(
    val coroutineScope: CoroutineScope,
    val flagState: MutableState<Boolean>,
    val preferences: SharedPreferences,
    val firstTextState: MutableState<String>,
    val secondTextState: MutableState<String>,
    val planState: MutableState<SubscriptionPlan?>,
    val expandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = onMenuAction(
        coroutineScope,
        flagState,
        preferences,
        firstTextState,
        secondTextState,
        planState,
        expandedState,
    )
}
