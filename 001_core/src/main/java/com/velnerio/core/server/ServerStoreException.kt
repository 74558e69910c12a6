@file:JvmName("ServerStoreExceptionKt")

package com.velnerio.core.server

/**
 * The exception message is just the code name; user text stays in error.
 */
open class ServerStoreException(val error: ServerError) : Exception(error.code.name)

// ServerStoreException이면 서버 에러의 message를, 없으면 fallback을 돌려준다.
fun Throwable.serverMessageOr(fallback: String): String =
    (this as? ServerStoreException)?.error?.message ?: fallback

// ServerResult를 값으로 펼치고, Err면 ServerStoreException을 던진다.
fun <T> ServerResult<T>.getOrThrow(): T = when (this) {
    is ServerResult.Ok -> value
    is ServerResult.Err -> throw ServerStoreException(error)
}
