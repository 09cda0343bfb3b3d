/*
 * Runs the subscription flow in two steps on the caller's coroutine scope. onMenuAction fetches
 * the offered plan into selectedSubscriptionPlan, which the caller shows as a dialog.
 * startSubscriptionCheckout then posts the chosen plan id and opens the returned approval URL in
 * another app. Both write into the caller's MutableState holders for token, loading flags, message
 * and menu rather than returning results.
 */
package net.calretec.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * With the saved session token, asks the server for the plan on offer and shows it; without one,
 * or on a server error, sets the message instead.
 */
internal fun onMenuAction(
    coroutineScope: CoroutineScope,
    subscriptionLoading: MutableState<Boolean>,
    preferences: SharedPreferences,
    mobileToken: MutableState<String>,
    subscriptionMessage: MutableState<String>,
    selectedSubscriptionPlan: MutableState<SubscriptionPlan?>,
    menuExpanded: MutableState<Boolean>,
) {
    // Re-reads the token from preferences, so a token saved by sign-in after the screen was built
    // is used. A blank result stops before any request.
    mobileToken.value = preferences.getString("mobile_token", null).orEmpty()
    if (mobileToken.value.isBlank()) {
        subscriptionMessage.value = "سجّل الدخول عبر Google أولًا لعرض الاشتراكات."
        return
    }
    coroutineScope.launch {
        subscriptionLoading.value = true
        // Clears any earlier message, so its bar hides while the plan loads.
        subscriptionMessage.value = ""
        try {
            val plan = calretecRequest(preferences, "/api/subscription/plan", mobileToken.value).getJSONObject("plan")
            selectedSubscriptionPlan.value = SubscriptionPlan(
                id = plan.getString("id"),
                title = plan.optString("title"),
                duration = plan.optString("duration"),
                price = plan.optString("price"),
                description = plan.optString("description"),
            )
            // The menu closes only on success; on failure it stays open and the message shows.
            menuExpanded.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            subscriptionMessage.value = e.message ?: "تعذّر تحميل الاشتراكات."
        } finally {
            subscriptionLoading.value = false
        }
    }
}

/** Asks the server for a PayPal checkout of the plan and opens its approval url. */
internal fun startSubscriptionCheckout(
    coroutineScope: CoroutineScope,
    mobileToken: MutableState<String>,
    subscriptionMessage: MutableState<String>,
    context: Context,
    subscriptionCheckoutLoading: MutableState<Boolean>,
    selectedSubscriptionPlan: MutableState<SubscriptionPlan?>,
    menuExpanded: MutableState<Boolean>,
    plan: SubscriptionPlan,
) {
    coroutineScope.launch {
        subscriptionCheckoutLoading.value = true
        try {
            val answer = calretecRequest(
                calretecPreferences(context),
                "/api/subscription/checkout",
                mobileToken.value,
                JSONObject().put("plan_id", plan.id),
            )
            // The dialog and menu close only after startActivity returns. If no app can handle the
            // url, they stay open and the exception's message shows instead.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(answer.getString("approval_url"))))
            selectedSubscriptionPlan.value = null
            menuExpanded.value = false
            subscriptionMessage.value = "أكمل الدفع في PayPal لتفعيل اشتراكك."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            subscriptionMessage.value = e.message ?: "تعذّر بدء الدفع."
        } finally {
            subscriptionCheckoutLoading.value = false
        }
    }
}
