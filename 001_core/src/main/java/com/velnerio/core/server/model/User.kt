/*
 * Holds a user record that kotlinx.serialization reads and writes, filling missing fields with
 * defaults, plus read-only checks over its roles, permissions and status.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    @Serializable(with = LenientStringSerializer::class) val id: String,
    val name: String = "",
    /** 登录账号，可空 */
    val loginId: String? = null,
    /** 设为 true 时，要求用户下次登录后必须修改密码 */
    val mustChangePassword: Boolean = false,
    /** 手机号：可空。 */
    val phone: String? = null,
    /** 出生日期：可空。 */
    val birthDate: String? = null,
    val roles: List<String> = listOf(Roles.MEMBER),
    val status: String = UserStatus.ACTIVE,
    val permissions: List<String> = emptyList(),
    val permOverrides: Map<String, Boolean> = emptyMap(),
    @Serializable(with = EpochMillisSerializer::class) val createdAt: Long = 0L,
    @Serializable(with = EpochMillisSerializer::class) val lastLoginAt: Long? = null,
    /** 版本号 */
    @Serializable(with = LenientLongSerializer::class) val version: Long = 0,
) {
    /**
     * Looks only in the permissions list; permOverrides is not consulted here.
     */
    fun has(permission: String): Boolean = permission in permissions
    fun hasRole(role: String): Boolean = role in roles
    val isAdmin: Boolean get() = hasRole(Roles.ADMIN)
    val isSuspended: Boolean get() = status == UserStatus.SUSPENDED
    /**
     * True when every role is MEMBER, and also for an empty roles list.
     */
    val memberOnly: Boolean get() = roles.all { it == Roles.MEMBER }

    /**
     * Prints only id, roles, status and version, leaving name, loginId, phone and birthDate out.
     */
    override fun toString(): String = "User(id=$id, roles=$roles, status=$status, version=$version)"
}
