/*
 * Decodes a menu day from either a bare JSON string or an object with dish_id and text fields.
 * Non-JSON decoders are read as a plain string. Encoding writes only the text, so a
 * decode-then-encode round trip drops dish_id.
 */
package de.bridato.eltern

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Accepts both a plain string ("Spätzle") and an
 * object ({"dish_id": "...", "text": "Spätzle"}).
 */
object MenuDaySerializer : KSerializer<MenuDay> {
    override val descriptor = buildClassSerialDescriptor("MenuDay")
    override fun deserialize(decoder: Decoder): MenuDay {
        val jd = decoder as? JsonDecoder ?: return MenuDay(text = decoder.decodeString())
        // An array or any other non-primitive, non-object element yields a MenuDay with default
        // fields.
        return when (val el = jd.decodeJsonElement()) {
            is JsonPrimitive -> MenuDay(text = el.content)
            is JsonObject -> MenuDay(
                dish_id = (el["dish_id"] as? JsonPrimitive)?.contentOrNull?.let(::FlexID),
                text = (el["text"] as? JsonPrimitive)?.contentOrNull,
            )
            else -> MenuDay()
        }
    }
    override fun serialize(encoder: Encoder, value: MenuDay) {
        // Output is always a single string, with null text written as an empty string.
        encoder.encodeString(value.text ?: "")
    }
}
