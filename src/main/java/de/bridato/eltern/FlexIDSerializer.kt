/*
 * Reads a FlexID from either a JSON string or a JSON number by taking the primitive's text, and
 * always writes it back as a string.
 */
package de.bridato.eltern

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

object FlexIDSerializer : KSerializer<FlexID> {
    override val descriptor = PrimitiveSerialDescriptor("FlexID", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): FlexID {
        if (decoder !is JsonDecoder) return FlexID(decoder.decodeString())
        // For example, the number 42 becomes "42". An object or array gives an empty ID.
        return FlexID((decoder.decodeJsonElement() as? JsonPrimitive)?.content ?: "")
    }
    override fun serialize(encoder: Encoder, value: FlexID) = encoder.encodeString(value.value)
}
