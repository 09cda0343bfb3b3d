/*
 * Hosts AnimatedGifView in Compose through AndroidView, at full width and a 16:9 aspect ratio; the
 * factory creates the view when it enters composition.
 */
package net.calretec.android

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** The guide's animation: AnimatedGifView playing the bundled loxarapro.gif. */
@Composable
internal fun CalretecProVideoPlayer() {
    AndroidView(
        factory = { AnimatedGifView(it) },
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
    )
}
