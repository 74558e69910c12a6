package com.velnerio.core.server.model

object AiKeyTestText {
    fun result(test: AiKeyTest): String = if (test.ok) {
        "연결됐어요 ✓" + test.ms?.let { " (모델 응답 ${seconds(it)})" }.orEmpty()
    } else {
        test.message?.takeIf { it.isNotBlank() } ?: fallback(test.reason)
    }

    fun afterSave(result: AiKeySaveResult): String {
        val test = result.test ?: return "키를 저장했어요."
        return if (test.ok) "키를 저장했어요. ${result(test)}" else "키는 저장했지만 AI 연결에 문제가 있어요. ${result(test)}"
    }

    fun last(test: AiKeyTest, time: String): String = listOf(
        "마지막 확인",
        time.takeIf(String::isNotBlank),
        "·",
        result(test),
    ).filterNotNull().joinToString(" ")

    fun seconds(ms: Long): String {
        // Rounds to the nearest tenth of a second, clamps negatives to zero and never shows less
        // than 0.1. For example, 1234 ms gives 12 tenths, "1.2초", and 0 ms gives "0.1초".
        val tenths = maxOf((maxOf(ms, 0L) + 50) / 100, 1L)
        return "${tenths / 10}.${tenths % 10}초"
    }

    private fun fallback(reason: String?): String = when (reason) {
        "ai_key_invalid" -> "키가 맞지 않아요. Anthropic 콘솔에서 키를 다시 복사해 넣어 주세요."
        "ai_no_credit" -> "AI 계정의 크레딧(잔액)이 부족해요. Anthropic 콘솔의 결제(Billing)에서 충전해 주세요."
        "ai_rate_limited" -> "AI 사용 속도 한도에 걸렸어요. 1~2분 뒤에 다시 확인해 주세요."
        "ai_overloaded" -> "AI 서버가 지금 붐벼요. 잠시 뒤에 다시 확인해 주세요."
        "ai_unreachable" -> "AI 서버에 연결하지 못했어요. 잠시 뒤에 다시 확인해 주세요."
        "ai_key_missing" -> "AI 키가 아직 없어요."
        else -> "AI 연결을 확인하지 못했어요. 잠시 뒤에 다시 해 주세요."
    }
}
