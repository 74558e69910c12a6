/*
 * Carries either a value or a ServerError, and valueOrNull returns null for errors.
 */
package com.velnerio.core.server

sealed interface ServerResult<out T> {
    data class Ok<T>(val value: T) : ServerResult<T>
    data class Err(val error: ServerError) : ServerResult<Nothing>

    fun valueOrNull(): T? = (this as? Ok<T>)?.value
}
