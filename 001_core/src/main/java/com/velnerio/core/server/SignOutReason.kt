/*
 * Lists sign-out causes, and a plain logout carries no message to show.
 */
package com.velnerio.core.server

enum class SignOutReason(val message: String?) {
    LOGGED_OUT(null),
    ENDED("로그인이 끝났어요. 다시 로그인해 주세요."),
    EXPIRED("오랫동안 쓰지 않아서 로그인이 끝났어요. 다시 로그인해 주세요."),
}
