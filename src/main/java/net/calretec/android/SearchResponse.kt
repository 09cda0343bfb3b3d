/*
 * Pairs a list of CalretecGame results with an optional error message.
 */
package net.calretec.android

internal data class SearchResponse(
    val games: List<CalretecGame>,
    val error: String? = null
)
