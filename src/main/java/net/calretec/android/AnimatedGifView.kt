package net.calretec.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.view.View
import kotlin.math.min

/**
 * Lightweight in-app GIF animation.
 * It decodes the bundled GIF asset once, then redraws about every 16 ms using Android's
 * Movie timeline, scaled to fit and centered in the view.
 */
internal class AnimatedGifView(context: Context) : View(context) {
    private val movie: Movie? = context.assets.open("loxarapro.gif").use { Movie.decodeStream(it) }
    private val startedAt = SystemClock.uptimeMillis()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val gif = movie ?: return
        // A zero or negative duration would make the modulo below throw, so a 1000 ms loop is used
        // instead.
        val duration = gif.duration().takeIf { it > 0 } ?: 1000
        // Elapsed time wraps so the animation loops. For example, 2500 ms into a 1000 ms GIF draws
        // the frame at 500 ms.
        val timeMs = ((SystemClock.uptimeMillis() - startedAt) % duration).toInt()
        gif.setTime(timeMs)
        // Width and height are clamped to at least 1 so the scale division never divides by zero.
        val gifWidth = gif.width().coerceAtLeast(1)
        val gifHeight = gif.height().coerceAtLeast(1)
        // The smaller ratio fits the whole GIF inside the view without cropping.
        val scale = min(width.toFloat() / gifWidth, height.toFloat() / gifHeight)
        val dx = (width - gifWidth * scale) / 2f
        val dy = (height - gifHeight * scale) / 2f
        canvas.save()
        canvas.translate(dx, dy)
        canvas.scale(scale, scale)
        gif.draw(canvas, 0f, 0f)
        canvas.restore()
        // This schedules the next frame, about 60 per second, for as long as the view keeps
        // drawing.
        postInvalidateDelayed(16L)
    }
}
