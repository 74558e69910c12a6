package com.velnerio.core.server

/**
 * In-memory [TokenVault] — no persistence. The token lives for the process only
 * and vanishes on exit.
 */
public class InMemoryTokenVault(initial: String? = null) : TokenVault {

    /**
     * Volatile, so a value written on one thread is seen by reads on other threads.
     */
    @Volatile
    public var value: String? = initial
        private set

    override suspend fun read(): String? = value

    override suspend fun write(value: String) {
        this.value = value
    }

    override suspend fun clear() {
        value = null
    }
}
