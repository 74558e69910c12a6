package com.velnerio.core.server

import kotlinx.serialization.json.JsonObject

/**
 * A failed server request, including transport failures (`code=NETWORK`), so every error is a
 * single typed value.
 */
public data class ServerError(
  /** Normalized category the app branches on. */
  val code: ServerErrorCode,
  /** User-facing message. */
  val message: String,
  /** HTTP status, or 0 when none applies. */
  val httpStatus: Int = 0,
  /** `Retry-After` seconds when present. */
  val retryAfterSeconds: Long? = null,
  /** Optional reason qualifying the error; null on version conflicts. */
  val reason: String? = null,
  /** Echoed `details` object, when the server sent one. */
  val details: JsonObject? = null,
) {
  /** True for a conflict without a reason, i.e. a version conflict. */
  val isVersionConflict: Boolean get() = code == ServerErrorCode.CONFLICT && reason == null

  /** True when the session ended (revoked / not signed in) - route to the login screen. */
  val endsSession: Boolean get() = code == ServerErrorCode.SESSION_REVOKED || code == ServerErrorCode.NOT_SIGNED_IN

  /** True for a network error whose reason is [REASON_TIMEOUT]. */
  val isTimeout: Boolean get() = code == ServerErrorCode.NETWORK && reason == REASON_TIMEOUT

  public companion object {
    /**
     * isTimeout compares against this exact string, so timeout errors must carry it as the reason.
     * Any other reason leaves isTimeout false even with code NETWORK.
     */
    public const val REASON_TIMEOUT: String = "timeout"
  }
}
