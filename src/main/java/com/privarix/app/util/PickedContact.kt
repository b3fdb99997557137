/*
 * Pairs a contact's display name with one phone number, both read-only.
 */
package com.privarix.app.util

/**
 * Two instances are equal when both name and number match.
 */
data class PickedContact(
    val displayName: String,
    val phoneNumber: String
)
