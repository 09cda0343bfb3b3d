/*
 * Fixed accent colours plus a night palette and a day palette, each with background, text, card,
 * secondary and muted shades, all fully opaque ARGB.
 */
package net.calretec.android

import androidx.compose.ui.graphics.Color

val Gold = Color(0xFFD4A437)
val GoldLight = Color(0xFFF2D27A)
val Purple = Color(0xFF6E4BA8)

val NightBackground = Color(0xFF14111C)
val NightText = Color(0xFFF4F0FA)
val NightCard = Color(0xFF1F1A2B)
val NightSecondary = Color(0xFF2C2540)
val NightMuted = Color(0xFFB3A9C6)

val DayBackground = Color(0xFFF8F5FC)
val DayText = Color(0xFF1E1A26)
val DayCard = Color(0xFFFFFFFF)
val DaySecondary = Color(0xFFEDE6F6)
val DayMuted = Color(0xFF6B6378)
