/*
 * Shows a card's favorite state as a 22sp text glyph: filled heart if favorited, outlined heart
 * otherwise.
 */
package net.calretec.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun GameCardFavoriteIcon(isFavorite: Boolean) {
    Text(
        text = if (isFavorite) {
                    "♥"
                } else {
                    "♡"
                },
        fontSize = 22.sp,
    )
}
