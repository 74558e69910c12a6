/*
 * Models authentication as one of three states: loading, signed in with a user, or signed out with
 * an optional reason.
 */
package com.velnerio.core.server

import com.velnerio.core.server.model.User

public sealed interface AuthState {
    public data object Loading : AuthState
    public data class SignedIn(val user: User) : AuthState {
        // Only the user's id is printed.
        override fun toString(): String = "SignedIn(user=${user.id})"
    }
    /**
     * The reason defaults to null when no cause is given.
     */
    public data class SignedOut(val reason: SignOutReason? = null) : AuthState
}
