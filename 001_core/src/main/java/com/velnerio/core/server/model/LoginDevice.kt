/*
 * Holds one login device decoded from JSON; every field except id has a default, and both
 * timestamps decode through EpochMillisSerializer.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * 登录设备条目。设备是否桌面只看 kind。
 */
@Serializable
data class LoginDevice(
    val id: String,
    val name: String = "",
    val platform: String = "",
    val kind: String = DeviceKinds.PHONE, // phone | desktop
    val loggedIn: Boolean = false,     // 是否已登录
    // 设备创建/最后使用时间(epoch ms)
    @Serializable(with = EpochMillisSerializer::class) val createdAt: Long = 0L,
    @Serializable(with = EpochMillisSerializer::class) val lastUsedAt: Long = 0L,
    val current: Boolean = false       // 当前登录设备
) {
    /**
     * Any kind other than DeviceKinds.DESKTOP, including an unknown string, counts as not desktop.
     */
    val isDesktop: Boolean get() = kind == DeviceKinds.DESKTOP
}
