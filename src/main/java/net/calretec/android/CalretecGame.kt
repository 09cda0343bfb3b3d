package net.calretec.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import org.json.JSONObject

/** A game of the library as the server gives it; price is null for a game that has none. */
internal data class CalretecGame(
    val id: Int,
    val title: String,
    val type: String,
    val platform: String,
    val price: Double?,
    val currency: String,
    val description: String,
    val image: String,
    val url: String,
)

/**
 * getInt throws when "id" is missing or not numeric, so one bad entry fails the whole list.
 * fetchGames turns that into an error response. isNull is true both for an absent key and for JSON
 * null, so both give a null price.
 */
internal fun parseCalretecGame(json: JSONObject) = CalretecGame(
    id = json.getInt("id"),
    title = json.optString("title"),
    type = json.optString("type"),
    platform = json.optString("platform"),
    price = if (json.isNull("price")) null else json.getDouble("price"),
    currency = json.optString("currency"),
    description = json.optString("description"),
    image = json.optString("image"),
    url = json.optString("url"),
)

/** Coil's image of the url; a blank url or a failed load shows a plain placeholder. */
@Composable
internal fun GameImage(url: String, modifier: Modifier) {
    /**
     * A blank url never reaches Coil. The Box takes the same modifier, so the size and clip match
     * the loaded image.
     */
    if (url.isBlank()) {
        Box(modifier.background(NightSecondary))
    } else {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            placeholder = ColorPainter(NightSecondary),
            error = ColorPainter(NightSecondary),
        )
    }
}
