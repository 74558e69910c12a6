/*
 * Holds two status values as compile-time String constants for plain string comparisons.
 */
package com.velnerio.core.server.model

object UserStatus {
    const val ACTIVE = "active"
    const val SUSPENDED = "suspended"
}
