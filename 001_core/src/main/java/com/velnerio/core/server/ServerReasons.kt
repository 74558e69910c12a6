/*
 * Groups snake_case reason strings for password change, temporary password expiry and PC access.
 */
package com.velnerio.core.server

object ServerReasons {
    const val PASSWORD_CHANGE_REQUIRED: String = "password_change_required"
    const val TEMP_PASSWORD_EXPIRED: String = "temp_password_expired"
    const val PC_NOT_ALLOWED: String = "pc_not_allowed"
}
