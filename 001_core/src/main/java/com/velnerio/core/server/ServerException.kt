package com.velnerio.core.server

/** Convenience thrown carrier for callers that prefer exceptions over the [ServerResult] value. */
public class ServerException(
  public val error: ServerError,
  cause: Throwable? = null,
) : Exception(error.code.name, cause)
