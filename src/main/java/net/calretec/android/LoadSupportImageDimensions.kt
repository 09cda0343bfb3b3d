/*
 * Passes the context and image URI to readSupportImageDimensions and returns its integer pair
 * unchanged.
 */
package net.calretec.android

import android.content.Context
import android.net.Uri

internal suspend fun loadSupportImageDimensions(context: Context, uri: Uri): Pair<Int, Int> =
    readSupportImageDimensions(context, uri)
