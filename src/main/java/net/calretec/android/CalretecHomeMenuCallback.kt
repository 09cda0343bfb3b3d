/*
 * Packages the menu-related state holders as a no-argument callback, so a click handler can take
 * one object instead of seven arguments, and forwards them all to onMenuAction when invoked.
 */
package net.calretec.android

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CalretecHomeMenuCallback(
    val coroutineScope: CoroutineScope,
    val subscriptionLoading: MutableState<Boolean>,
    val preferences: SharedPreferences,
    val mobileToken: MutableState<String>,
    val subscriptionMessage: MutableState<String>,
    val selectedSubscriptionPlan: MutableState<SubscriptionPlan?>,
    val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Passes the state holders themselves rather than their current values, so onMenuAction reads
     * and writes the live state at the time of the call.
     */
    override fun invoke(): Unit = onMenuAction(
        coroutineScope,
        subscriptionLoading,
        preferences,
        mobileToken,
        subscriptionMessage,
        selectedSubscriptionPlan,
        menuExpanded,
    )
}
