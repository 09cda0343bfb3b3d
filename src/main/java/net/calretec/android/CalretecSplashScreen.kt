/*
 * Draws a centred splash screen with no state or callbacks: the title in large bold type above a
 * smaller subtitle.
 */
package net.calretec.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The welcome screen shown while the app starts. */
@Composable
internal fun CalretecSplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Gold is fixed rather than taken from the theme, so the title looks the same in dark and
        // light mode while the subtitle follows the colour scheme.
        Text("CALRETEC", color = Gold, fontSize = 38.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(10.dp))
        Text("مكتبة تعريبات الألعاب", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
    }
}
