/*
 * Holds the role name strings; requestable lists only staff and pro, excluding member.
 */
package com.velnerio.core.server.model

/** Allowed roles. */
object Roles {
    const val MEMBER = "member"
    const val STAFF = "staff"
    const val PRO = "pro"
    const val ADMIN = "admin" // never self-requestable

    val requestable = listOf(STAFF, PRO)
}
