/*
 * Holds one account's name, email, avatar, type and display label.
 */
package net.calretec.android

internal data class MobileAccount(
    val name: String,
    val email: String,
    val avatar: String,
    val type: String,
    val label: String
)
