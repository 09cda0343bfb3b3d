/*
 * Draws the inner content of a button row from one shared loading flag. While the flag is true, an
 * 18dp white spinner and an 8dp gap come before the label, and the label switches to its other
 * fixed string. The flag is a MutableState held by the caller, so when another part of the code
 * sets it, this content recomposes.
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

internal class CalretecHomeButtonContent(
    private val subscriptionCheckoutLoading: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        buttonScope: RowScope
    ) {
        // Reading value inside the composable subscribes this scope to the state, so any write to
        // the flag redraws the spinner and label together.
        if (subscriptionCheckoutLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            // The gap exists only in the loading branch, so when idle the label sits alone with no
            // leading space.
            Spacer(modifier = Modifier.width(8.dp))
        }

        // Both the spinner and the text choice read the same flag, so they always change in the
        // same recomposition and never disagree.
        Text(
            text = if (subscriptionCheckoutLoading.value) {
                "\u062c\u0627\u0631\u064d \u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u062f\u0641\u0639..."
            } else {
                "\u0645\u062a\u0627\u0628\u0639\u0629 \u0627\u0644\u062f\u0641\u0639 \u0639\u0628\u0631 PayPal"
            },
            fontWeight = FontWeight.Bold
        )
    }
}
