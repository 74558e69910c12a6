package com.velnerio.core.server

/**
 * Normalized error code surfaced to the app. The first block mirrors the server `error.code`
 * values; the trailing block is client-only categories with no wire code.
 *
 * Each code carries its `wire` string so [Companion.fromWire] can map back; `null` means the code
 * is never produced by the server.
 */
public enum class ServerErrorCode(
  public val wire: String?,
) {
  /** Invalid input. */
  BAD_REQUEST("bad_request"),

  /** Missing or invalid credentials. */
  UNAUTHORIZED("unauthorized"),

  /** Session revoked server-side. Ends the session. */
  SESSION_REVOKED("session_revoked"),

  /** Disallowed for the current user. */
  FORBIDDEN("forbidden"),

  /** Unknown route or resource. */
  NOT_FOUND("not_found"),

  /** Conflict; see [ServerError.isVersionConflict]. */
  CONFLICT("conflict"),

  /** Rate limit. See [ServerError.retryAfterSeconds]. */
  TOO_MANY_ATTEMPTS("too_many_attempts"),

  /** Internal server failure. */
  INTERNAL("internal"),

  /** Upstream dependency unavailable. */
  UPSTREAM("upstream"),

  // -- client-only categories (no wire code) ------------------------------------------------

  /** Transport-level failure. */
  NETWORK(null),

  /** Not signed in. Ends the session. */
  NOT_SIGNED_IN(null),

  /** Anything else. */
  UNKNOWN(null),
  ;

  /**
   * A known server code wins over the HTTP status because it is matched first. The wire != null
   * guard keeps a null code from matching the client-only entries.
   */
  public companion object {
    /**
     * Maps a server `error.code` string (or null) to the app code. Unknown codes fall back by
     * HTTP status.
     */
    public fun fromWire(
      code: String?,
      httpStatus: Int,
    ): ServerErrorCode =
      ServerErrorCode.entries.firstOrNull { it.wire != null && it.wire == code }
        ?: when {
          // Reached only for a missing or unrecognized code. Statuses not listed, such as 401 or
          // 403, fall to UNKNOWN.
          httpStatus == 400 -> BAD_REQUEST
          httpStatus == 404 -> NOT_FOUND
          httpStatus == 409 -> CONFLICT
          httpStatus == 429 -> TOO_MANY_ATTEMPTS
          // The range is inclusive, so 503 with no known code maps to INTERNAL, not UPSTREAM.
          httpStatus in 500..599 -> INTERNAL
          else -> UNKNOWN
        }
  }
}
