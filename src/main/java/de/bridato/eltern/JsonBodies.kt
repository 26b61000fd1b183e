package de.bridato.eltern

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** JSON-Body aus Text-Paaren. */
fun jsonObj(vararg pairs: Pair<String, String>): JsonObject =
    JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) })

/** JSON-Body mit einem optionalen Textfeld und einer Liste von Texten. */
fun jsonObjWithList(key: String?, value: String?, listKey: String, list: List<String>): JsonObject {
    val felder = mutableMapOf<String, kotlinx.serialization.json.JsonElement>()
    if (key != null && value != null) felder[key] = JsonPrimitive(value)
    felder[listKey] = JsonArray(list.map { JsonPrimitive(it) })
    return JsonObject(felder)
}

/** JSON-Body aus gemischten Werten (Text, Zahl, Wahrheitswert, null). */
fun jsonObjMixed(map: Map<String, Any?>): JsonObject = JsonObject(map.mapValues { (_, v) ->
    when (v) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }
})
