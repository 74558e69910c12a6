package com.velnerio.core.server

/**
 * The exception message is just the code name; user text stays in error.
 */
open class ServerStoreException(val error: ServerError) : Exception(error.code.name)
