/*
 * Renders the subscriptions label inside a Row, prefixed by an 18dp white spinner and an 8dp gap
 * while subscriptionLoading is true. Reading the state's value during composition makes the label
 * recompose whenever loading starts or stops.
 */
package net.calretec.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class CalretecHomeSubscriptionLabel(
    private val subscriptionLoading: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        if (subscriptionLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            // The Spacer sits inside the if, so the label has no leading gap when nothing is
            // loading.
            Spacer(Modifier.width(8.dp))
        }
        Text("الاشتراكات", fontWeight = FontWeight.Bold)
    }
}
