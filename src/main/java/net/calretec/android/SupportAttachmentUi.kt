package net.calretec.android

/**
 * Internal to the module; equality and hashing compare both id and url together.
 */
internal data class SupportAttachmentUi(val id: Int, val url: String)
