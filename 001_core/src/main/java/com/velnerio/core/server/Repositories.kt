package com.velnerio.core.server

import java.util.concurrent.CancellationException

/** Runs one typed endpoint call and maps a [ServerException] to [ServerResult.Err]. */
suspend fun <T> serverCall(
    block: suspend () -> T,
): ServerResult<T> = try {
    ServerResult.Ok(block())
} catch (error: CancellationException) {
    /* A caller-owned coroutine cancellation must propagate instead of being
     * misreported as a server-owned failure. */
    throw error
} catch (error: ServerException) {
    // Any exception other than ServerException or CancellationException is not caught and reaches
    // the caller unchanged.
    ServerResult.Err(error.error)
}
