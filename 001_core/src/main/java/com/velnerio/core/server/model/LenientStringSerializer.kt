/*
 * Reads any JSON scalar as a String. A JSON decoder hands over the whole element, and a primitive
 * yields its literal content, so 42 gives "42" and true gives "true". Null, arrays and objects
 * yield the empty string. Encoding writes the value back as a plain string.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * 把任意 JSON 原语标量读成字符串(数字/布尔保留原始文本),null → ""。
 *
 * 非 JSON 解码器直接 decodeString,行为同平凡 String。
 */
object LenientStringSerializer : KSerializer<String> {
    private val primitiveDescriptor = PrimitiveSerialDescriptor("flex.LenientString", PrimitiveKind.STRING)
    override val descriptor: SerialDescriptor get() = primitiveDescriptor
    override fun deserialize(decoder: Decoder): String {
        // Formats other than JSON expose no raw element, so they fall back to an ordinary
        // decodeString.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeString()
        return when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonNull -> ""
            is JsonPrimitive -> element.content        // 字符串/数字/布尔 → 各自的字面文本
            else -> ""                                 // 数组/对象:无法还原字面值,按空串兜底
        }
    }
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}
