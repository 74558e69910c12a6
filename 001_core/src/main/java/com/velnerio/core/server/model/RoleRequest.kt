/*
 * Decodes a role request with kotlinx.serialization, reading the id leniently as a string and both
 * timestamps through EpochMillisSerializer.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/**
 * Absent fields default: status to RequestStatus.PENDING, createdAt to 0L, and decidedAt and user
 * to null.
 */
@Serializable
data class RoleRequest(
    @Serializable(with = LenientStringSerializer::class) val id: String,
    val role: String,
    val note: String? = null,
    val status: String = RequestStatus.PENDING,
    /** Подана. */
    @Serializable(with = EpochMillisSerializer::class) val createdAt: Long = 0L,
    @Serializable(with = EpochMillisSerializer::class) val decidedAt: Long? = null,
    val user: RequestUser? = null,
)
