/*
 * Renders an announcement as a scrolling column: a game image, the title, the message with
 * fallback text, an optional release date line, an optional details button and a close button. The
 * constructor fixes the announcement, colors, context and dismiss callback, and the composable
 * reads them on each recomposition. The details button appears only when the announcement's URL
 * uses https and its host is one of two listed Steam hosts. Tapping it starts a view intent
 * through the held context.
 */
package net.calretec.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import java.util.Locale

internal class AnnouncementDialogContent(
    private val announcement: UpcomingAnnouncement,
    private val accent: Color,
    private val textColor: Color,
    private val mutedColor: Color,
    private val context: Context,
    private val onDismiss: () -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            GameImage(announcement.image, Modifier.fillMaxWidth().height(205.dp))
            Spacer(Modifier.height(16.dp))
            Text(
                announcement.title,
                modifier = Modifier.fillMaxWidth(),
                color = accent,
                fontWeight = FontWeight.Black,
                fontSize = 21.sp,
                textAlign = TextAlign.End
            )
            Spacer(Modifier.height(10.dp))
            // A message that is empty or only whitespace is replaced by a fixed fallback text, so
            // this Text never renders blank.
            Text(
                announcement.message.ifBlank { "سيتم الإعلان عن تفاصيل التعريب قريبًا." },
                modifier = Modifier.fillMaxWidth(),
                color = textColor,
                fontSize = 14.sp,
                lineHeight = 23.sp,
                textAlign = TextAlign.End
            )
            // When releaseDate is blank, both the date row and its spacer are skipped, so no empty
            // gap is left.
            if (announcement.releaseDate.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "تاريخ إصدار اللعبة: ${announcement.releaseDate}",
                    modifier = Modifier.fillMaxWidth(),
                    color = mutedColor,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End
                )
            }
            Spacer(Modifier.height(16.dp))
            val detailsUri = Uri.parse(announcement.detailsUrl)
            // host is null when the string has no authority, as with an empty URL, and null is
            // never in the set, so no button is shown. Lowercasing lets STORE.steampowered.com
            // match.
            val host = detailsUri.host?.lowercase(Locale.ROOT)
            val isTrustedDetailsLink = detailsUri.scheme == "https" &&
                host in setOf("store.steampowered.com", "www.steampowered.com")
            if (isTrustedDetailsLink) {
                // remember keeps the same lambda across recompositions until context or the parsed
                // Uri changes.
                val openDetails: () -> Unit = remember(context, detailsUri) {
                    {
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, detailsUri))
                        } catch (e: Exception) {
                            // Nothing to do when no app can open the link
                        }
                    }
                }
                Button(
                    onClick = openDetails,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = accent)
                ) { Text("تفاصيل اللعبة") }
            }
            // The close button sits outside the link check, so it is shown in every case.
            OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("إغلاق") }
        }
    }
}
