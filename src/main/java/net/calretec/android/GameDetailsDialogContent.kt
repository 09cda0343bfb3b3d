/*
 * Builds the dialog body as one scrolling column whose children align to the layout's end edge. It
 * keeps no state beyond the remembered scroll position. Both buttons hand their clicks straight to
 * the caller's callbacks, so opening the page and closing the dialog are decided outside this
 * composable.
 */
package net.calretec.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * يعرض تفاصيل اللعبة داخل الحوار مع زر لفتح صفحة اللعبة وزر للإغلاق.
 * يظهر السعر فقط لألعاب VVIP التي لها سعر.
 */
@Composable
internal fun GameDetailsDialogContent(
    game: CalretecGame,
    textColor: Color,
    accent: Color,
    mutedColor: Color,
    onOpenWebsite: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Vertical scroll is applied before padding, so the 18dp inset scrolls along with the content
    // and a long description stays reachable on short screens.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        GameImage(
            game.image,
            Modifier
                .fillMaxWidth()
                .height(190.dp)
                .clip(RoundedCornerShape(16.dp)),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            game.title,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            color = textColor,
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "التصنيف: ${game.type} • المنصة: ${game.platform}",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 13.sp,
            color = accent,
            textAlign = TextAlign.End,
        )
        // The check is a case-insensitive substring match, so a type such as "vvip pack" also
        // qualifies; a VVIP game whose price is null shows no price row at all.
        if (game.type.contains("VVIP", ignoreCase = true) && game.price != null) {
            Spacer(Modifier.height(8.dp))
            // Locale.US fixes a dot as the decimal separator with two places whatever the device
            // locale, so 12.5 becomes 12.50; the currency is appended exactly as stored.
            Text(
                "السعر: ${String.format(Locale.US, "%.2f", game.price)} ${game.currency}",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = accent,
                textAlign = TextAlign.End,
            )
        }
        Spacer(Modifier.height(12.dp))
        // A blank or whitespace-only description falls back to a fixed Arabic placeholder, so this
        // section is never empty.
        Text(
            game.description.ifBlank { "لا يتوفر وصف إضافي لهذه اللعبة." },
            modifier = Modifier.fillMaxWidth(),
            fontSize = 14.sp,
            lineHeight = 22.sp,
            color = mutedColor,
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.height(18.dp))
        Button(
            onClick = onOpenWebsite,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { Text("فتح صفحة اللعبة") }
        // No spacer sits between the two buttons, so they stack directly under each other.
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("إغلاق") }
    }
}
