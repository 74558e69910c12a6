/*
 * Decodes a long leniently under a JsonDecoder by reading the whole element instead of a strict
 * long. A non-primitive becomes 0, and so does a primitive for which LenientValues.long returns
 * null. Encoding writes a plain long.
 */
package com.velnerio.core.server.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a long from JSON leniently; values that are not primitives or cannot be
 * interpreted as a number decode to 0.
 */
object LenientLongSerializer : KSerializer<Long> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("flex.LenientLong", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Long {
        // Formats other than JSON use the strict decodeLong, with no fallback to 0.
        val json = decoder as? JsonDecoder ?: return decoder.decodeLong()
        val element = json.decodeJsonElement()
        val primitive = element as? JsonPrimitive ?: return 0L
        return LenientValues.long(primitive) ?: 0L
    }

    override fun serialize(encoder: Encoder, value: Long) {
        encoder.encodeLong(value)
    }
}
