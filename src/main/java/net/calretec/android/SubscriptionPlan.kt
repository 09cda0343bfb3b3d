package net.calretec.android

/**
 * Internal data class, built from the server's answer; all five fields are plain strings.
 */
internal data class SubscriptionPlan(
    val id: String,
    val title: String,
    val duration: String,
    val price: String,
    val description: String,
)
