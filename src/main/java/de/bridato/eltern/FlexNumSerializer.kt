/*
 * Decodes FlexNum leniently from JSON and always encodes it as a plain double.
 */
package de.bridato.eltern

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/** Nimmt Zahlen als String oder als Zahl an, auch mit Komma als Dezimaltrenner; Unlesbares wird 0. */
object FlexNumSerializer : KSerializer<FlexNum> {
    override val descriptor = PrimitiveSerialDescriptor("FlexNum", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): FlexNum {
        // Non-JSON formats skip the lenient path and must supply a real double.
        val jd = decoder as? JsonDecoder ?: return FlexNum(decoder.decodeDouble())
        val el = jd.decodeJsonElement()
        // Non-primitive elements, such as arrays or objects, fall back to "0".
        val s = (el as? JsonPrimitive)?.content ?: "0"
        // Every comma becomes a dot, so "3,5" gives 3.5, but "1,234.5" becomes "1.234.5" and
        // yields 0.0.
        return FlexNum(s.replace(",", ".").toDoubleOrNull() ?: 0.0)
    }

    override fun serialize(encoder: Encoder, value: FlexNum) = encoder.encodeDouble(value.value)
}
