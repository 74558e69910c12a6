package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** The issued temp password (carries the
 *  secret, so the hand-written [toString] redacts it). */
@Serializable
data class TempPasswordResponse(val tempPassword: String) {
  /**
   * Serialized JSON still carries the real value; only string rendering is masked.
   */
  override fun toString(): String = "TempPasswordResponse(***)"
}
