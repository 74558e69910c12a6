package com.velnerio.core.server.model

import kotlin.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 宽容原语工具 —— 提供对 JSON 原语做"形态无关"读取的能力。
 */
object LenientValues {

    /**
     * "时刻"型数字 → epoch 毫秒(Long)。兼容三种形态:
     *  - JSON 数字秒(>0 且 <1e11)→ *1000
     *  - JSON 数字毫秒(>=1e11)→ 原样
     *  - 数字字符串(同上规则)或 ISO-8601 字符串,如 "2026-05-14T07:14:34Z"
     * 返回 null 表示 null/空/不可解析。
     */
    fun epochMillis(prim: JsonPrimitive): Long? {
        // Checked first so that JsonNull's literal "null" text never reaches the string parsing
        // below.
        if (prim is JsonNull) return null
        (prim.longOrNull ?: prim.doubleOrNull?.toLong())?.let { n ->
            return if (n in 1..<SECONDS_LIMIT) n * 1000 else n   // 秒 → 毫秒
        }
        val s = prim.content.trim()
        if (s.isEmpty()) return null
        // Example: "1715670874" becomes 1715670874000, while "1715670874000" is kept as is. Zero
        // and negatives are returned unscaled.
        s.toLongOrNull()?.let { n ->                            // 字符串数字秒 → 毫秒
            return if (n in 1..<SECONDS_LIMIT) n * 1000 else n
        }
        // An unparseable string yields null instead of throwing.
        return runCatching { Instant.parse(s).toEpochMilliseconds() }.getOrNull()  // ISO 串
    }

    /**
     * 数字型字符串 → Long(用于"时刻"之外的整型字段)。后台可能给数字、浮点或数字串:
     * 先试 long → 再试 double(rint 四舍五入)→ 都失败返回 null。
     */
    fun long(prim: JsonPrimitive): Long? {
        if (prim is JsonNull) return null
        prim.longOrNull?.let { return it }                       // 已是 long(数字形态)
        // Example: 2.5 gives 2 and 3.5 gives 4, because rint rounds halves to the even neighbour.
        prim.doubleOrNull?.let { return Math.rint(it).toLong() } // 数字形态但带小数 → rint 转 long
        // 字符串形态:去掉千分位逗号后再解析(rint 容忍小数/科学计数法);逗号须在 toDoubleOrNull 前剥掉,
        // 否则 5,000,000 解析失败
        return prim.content.trim().replace(",", "").toDoubleOrNull()?.let { Math.rint(it).toLong() }
    }

    // 小于 1e11 的正数视为秒,否则视为毫秒
    private const val SECONDS_LIMIT = 100_000_000_000L
}
