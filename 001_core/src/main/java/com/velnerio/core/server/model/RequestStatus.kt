/*
 * Request states as lowercase string constants, not an enum type.
 */
package com.velnerio.core.server.model

/** 요청 상태 값. */
object RequestStatus {
    const val PENDING = "pending"
    const val APPROVED = "approved"
    const val REJECTED = "rejected"
}
