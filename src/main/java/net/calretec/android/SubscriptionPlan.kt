package net.calretec.android

/**
 * Private data class, so only this file can build plans; all five fields are plain strings.
 */
private data class SubscriptionPlan(
    val id: String,
    val title: String,
    val duration: String,
    val price: String,
    val description: String,
)
