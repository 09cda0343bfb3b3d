/*
 * Holds one announcement's fields as an immutable value.
 */
package net.calretec.android

/**
 * Being a data class gives value equality and copy(); internal keeps it within this module.
 */
internal data class UpcomingAnnouncement(
    val id: Int,
    val title: String,
    val image: String,
    val message: String,
    val releaseDate: String,
    val detailsUrl: String,
)
