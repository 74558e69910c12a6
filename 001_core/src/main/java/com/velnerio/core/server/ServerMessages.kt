/*
 * Holds Korean fallback text for server error codes. fallback picks one message per code, and
 * waitText turns a retry delay into a rounded-up wait phrase.
 */
package com.velnerio.core.server

object ServerMessages {
    const val CONFLICT_MESSAGE: String = "다른 사람이 먼저 고쳤어요. 새로 불러온 내용을 확인해 주세요."

    const val BLOCKED_ON_THE_WAY: String =
        "서버에 닿기 전에 막혔어요. 잠시 후 다시 시도해 주세요. 와이파이를 바꾸면 될 수도 있어요."

    // 에러 코드를 한국어 기본 메시지로 매핑한다.
    fun fallback(code: ServerErrorCode, retryAfterSeconds: Long? = null): String = when (code) {
        ServerErrorCode.BAD_REQUEST -> "입력한 내용을 다시 확인해 주세요."
        ServerErrorCode.UNAUTHORIZED -> "로그인이 만료됐어요. 다시 로그인해 주세요."
        ServerErrorCode.SESSION_REVOKED -> "로그인이 끝났어요. 다시 로그인해 주세요."
        ServerErrorCode.FORBIDDEN -> "이 기능을 쓸 권한이 없어요."
        ServerErrorCode.NOT_FOUND -> "찾는 정보가 없어요."
        ServerErrorCode.CONFLICT -> CONFLICT_MESSAGE
        ServerErrorCode.TOO_MANY_ATTEMPTS -> "너무 자주 시도했어요. ${waitText(retryAfterSeconds)} 뒤에 다시 해 주세요."
        ServerErrorCode.INTERNAL -> "서버에 문제가 생겼어요. 잠시 후 다시 시도해 주세요."
        ServerErrorCode.UPSTREAM -> "AI가 잠시 바빠요. ${waitText(retryAfterSeconds)} 뒤에 다시 해 주세요."
        ServerErrorCode.NETWORK -> "서버에 연결하지 못했어요. 인터넷 연결을 확인해 주세요."
        ServerErrorCode.NOT_SIGNED_IN -> "로그인이 필요해요."
        ServerErrorCode.UNKNOWN -> "잠시 후 다시 시도해 주세요."
    }

    fun waitText(seconds: Long?): String = when {
        // Null, zero or negative delays give a vague word instead of a number.
        seconds == null || seconds <= 0 -> "잠시"
        seconds < 60 -> "${seconds}초"
        // Rounds up to whole minutes, so 61 seconds gives 2분 and 3599 gives 60분. Hours round up
        // the same way, so 3601 gives 2시간.
        seconds < 3600 -> "${(seconds + 59) / 60}분"
        else -> "${(seconds + 3599) / 3600}시간"
    }
}
