/*
 * Renders a column with a heading, the plan's title and duration, its description and its price,
 * followed by two full-width buttons. The checkout button passes the plan and the shared state to
 * startSubscriptionCheckout, and the cancel button clears selectedSubscriptionPlan. Both buttons
 * are disabled while subscriptionCheckoutLoading is true. The caller supplies the content inside
 * both buttons, and the checkout content also receives the loading state.
 */
package net.calretec.android

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Card content that shows the selected plan and lets the user start or cancel the checkout. */
@Composable
internal fun ColumnScope.SubscriptionPlanCardContent(
    accent: Color,
    plan: SubscriptionPlan,
    textColor: Color,
    mutedColor: Color,
    coroutineScope: CoroutineScope,
    context: Context,
    subscriptionCheckoutLoading: MutableState<Boolean>,
    mobileToken: MutableState<String>,
    subscriptionMessage: MutableState<String>,
    selectedSubscriptionPlan: MutableState<SubscriptionPlan?>,
    menuExpanded: MutableState<Boolean>,
    checkoutButtonContent: @Composable RowScope.(MutableState<Boolean>) -> Unit,
    cancelButtonContent: @Composable RowScope.() -> Unit,
) {
    // Each Text fills the width and uses TextAlign.End, and the column itself aligns to End, so
    // all lines sit flush against the same end edge.
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Text(
            text = "تأكيد الاشتراك",
            modifier = Modifier.fillMaxWidth(),
            color = accent,
            fontSize = 21.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.height(14.dp))
        // The title and duration are joined with a bullet separator, so a title "Pro" with a
        // duration "1 month" displays as "Pro • 1 month".
        Text(
            text = plan.title + " • " + plan.duration,
            modifier = Modifier.fillMaxWidth(),
            color = textColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = plan.description,
            modifier = Modifier.fillMaxWidth(),
            color = mutedColor,
            fontSize = 13.sp,
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.height(14.dp))
        // The price string is shown exactly as given, with no formatting here, so any currency
        // symbol or separators must already be part of plan.price.
        Text(
            text = plan.price,
            modifier = Modifier.fillMaxWidth(),
            color = accent,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.height(16.dp))
        // The click hands over the same loading state that controls enabled. While that state is
        // true the button ignores taps, so repeated presses cannot start another checkout.
        Button(
            onClick = {
                startSubscriptionCheckout(
                    coroutineScope,
                    mobileToken,
                    subscriptionMessage,
                    context,
                    subscriptionCheckoutLoading,
                    selectedSubscriptionPlan,
                    menuExpanded,
                    plan,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !subscriptionCheckoutLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) {
            // The inner content receives the loading state so it can render differently while a
            // checkout is running.
            checkoutButtonContent(subscriptionCheckoutLoading)
        }
        // Cancelling only resets the selected plan to null and changes no other state. It shares
        // the loading guard, so the selection cannot be cleared while loading is true.
        OutlinedButton(
            onClick = { selectedSubscriptionPlan.value = null },
            modifier = Modifier.fillMaxWidth(),
            enabled = !subscriptionCheckoutLoading.value,
            content = cancelButtonContent,
        )
    }
}
