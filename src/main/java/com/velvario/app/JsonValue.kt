package com.velvario.app

import org.json.JSONArray
import org.json.JSONObject

/** A tiny accessor over parsed JSON so views can read fields defensively. */
class JsonValue(val v: Any?) {
    /**
     * A missing key, a JSON null, or a value that isn't an object all give JsonValue(null).
     */
    operator fun get(k: String): JsonValue =
        JsonValue((v as? JSONObject)?.opt(k)?.takeIf { it != JSONObject.NULL })

    val list: List<JsonValue>
        get() = (v as? JSONArray)?.let { a ->
            (0 until a.length()).map { JsonValue(a.opt(it)?.takeIf { x -> x != JSONObject.NULL }) }
        } ?: emptyList()

    val str: String?
        get() = when (val v = v) {
            null -> null
            is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
            else -> v.toString()
        }
    val s: String get() = str ?: ""
    /**
     * Numeric strings are parsed, so "abc" gives null.
     */
    val num: Double?
        get() = when (val v = v) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull()
            is Boolean -> if (v) 1.0 else 0.0
            else -> null
        }
    val bool: Boolean
        get() = when (val v = v) {
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            else -> false
        }
    val isNull: Boolean get() = v == null
    val keys: List<String>
        get() = (v as? JSONObject)?.keys()?.asSequence()?.toList()?.sorted() ?: emptyList()
    /** Row id for list keys, falling back to `number`. */
    val id: String get() = this["id"].str ?: this["number"].s
}
