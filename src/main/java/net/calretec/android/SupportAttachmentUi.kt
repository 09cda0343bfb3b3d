package net.calretec.android

/**
 * Private to this file; equality and hashing compare both id and url together.
 */
private data class SupportAttachmentUi(val id: Int, val url: String)
