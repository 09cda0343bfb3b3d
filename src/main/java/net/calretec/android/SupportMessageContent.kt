/*
 * Draws the body of one support message, with every part end-aligned inside a padded column. It
 * shows a sender label chosen by mine, the text when it is not blank, and one image per
 * attachment. Each image is loaded through Coil with the token sent as a bearer header. A
 * shortened timestamp comes last.
 */
package net.calretec.android

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
internal fun ColumnScope.SupportMessageContent(
    mine: Boolean,
    item: SupportMessageUi,
    context: Context,
    token: String?
) {
    Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.End) {
        Text(
            text = if (mine) "أنت" else "دعم NORVEX",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        // A blank message skips both its text and the spacer above it, so no empty gap appears.
        if (item.message.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(item.message, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.End)
        }
        item.attachments.forEach { attachment ->
            Spacer(Modifier.height(8.dp))
            // The height is capped at 220dp and Fit scaling shrinks the image to the full width or
            // the cap without cropping.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(attachment.url)
                    .addHeader("Authorization", "Bearer $token")
                    .crossfade(true)
                    .build(),
                contentDescription = "صورة مرفقة",
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(Modifier.height(4.dp))
        // For a value shaped like yyyy-MM-ddTHH:mm:ss, take(16) drops the seconds and the T
        // becomes a space. Shorter strings pass through whole.
        Text(
            item.createdAt.take(16).replace("T", " "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp
        )
    }
}
