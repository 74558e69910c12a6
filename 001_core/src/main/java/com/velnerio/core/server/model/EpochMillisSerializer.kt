/*
 * Writes epoch milliseconds as a plain long but reads them leniently: non-JSON decoders read a
 * long directly, while JSON values go through LenientValues.epochMillis.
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

object EpochMillisSerializer : KSerializer<Long> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("flex.EpochMillis", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Long) {
        encoder.encodeLong(value)
    }

    override fun deserialize(decoder: Decoder): Long {
        val jsonDecoder = decoder as? JsonDecoder
            ?: return decoder.decodeLong()
        val element = jsonDecoder.decodeJsonElement()
        // JSON objects and arrays decode to 0 rather than throwing.
        val primitive = element as? JsonPrimitive ?: return 0L
        // A primitive for which LenientValues returns null also becomes 0.
        return LenientValues.epochMillis(primitive) ?: 0L
    }
}
