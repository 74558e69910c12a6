package com.velnerio.core.server

/**
 * 보안 토큰 저장소 계약.
 */
public interface TokenVault {

    /**
     * Null means no token is available, so callers must handle that case.
     */
    public suspend fun read(): String?

    public suspend fun write(value: String)

    public suspend fun clear()
}

/** The vault exists but can't be read right now (locked, no permission); stored data stays. */
public class TokenVaultUnavailableException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
