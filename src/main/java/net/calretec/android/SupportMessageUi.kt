/*
 * Holds one support message for display: an integer id, text, sender, timestamp and attachments.
 */
package net.calretec.android

internal data class SupportMessageUi(
    val id: Int,
    val message: String,
    val sender: String,
    val createdAt: String,
    val attachments: List<SupportAttachmentUi>
)
