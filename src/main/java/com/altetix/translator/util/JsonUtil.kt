/*
 * Builds and reads the JSON strings used as results. Every reply carries an ok flag, errors add
 * code and message fields, and the ok overloads can copy extra typed values in. The readers are
 * lenient: they return defaults or null instead of throwing.
 */
package com.altetix.translator.util

import org.json.JSONArray
import org.json.JSONObject

/** JSON 工具：稳定的 {ok,error,message} 错误契约。 */
object JsonUtil {

    fun error(code: String, message: String): String {
        return JSONObject()
            .put("ok", false)
            .put("error", code)
            .put("message", message)
            .toString()
    }

    fun ok(): String = JSONObject().put("ok", true).toString()

    fun ok(vararg pairs: Pair<String, Any?>): String {
        val obj = JSONObject().put("ok", true)
        for ((k, v) in pairs) put(obj, k, v)
        return obj.toString()
    }

    /**
     * Strings, booleans and the listed numeric types are stored as they are, and JSON objects and
     * arrays are nested. Null becomes JSONObject.NULL, and any other value is stored as its
     * toString(). runCatching swallows a put that throws, such as a NaN double, and the key is
     * then left out.
     */
    fun put(o: JSONObject, key: String, value: Any?) {
        runCatching {
            when (value) {
                null -> o.put(key, JSONObject.NULL)
                is String, is Boolean, is Int, is Long, is Double, is Float -> o.put(key, value)
                is JSONObject, is JSONArray -> o.put(key, value)
                else -> o.put(key, value.toString())
            }
        }
    }

    /**
     * Null input, blank input and malformed JSON all return null.
     */
    fun parse(json: String?): JSONObject? =
        runCatching { if (json.isNullOrBlank()) null else JSONObject(json) }.getOrNull()

    /**
     * A null o, a missing key or an empty value all yield def.
     */
    fun str(o: JSONObject?, key: String, def: String = ""): String =
        o?.optString(key, def)?.takeIf { it.isNotEmpty() } ?: def

    fun bool(o: JSONObject?, key: String, def: Boolean): Boolean =
        o?.optBoolean(key, def) ?: def

    /**
     * If o is null, or the value cannot be read as a number, this returns def.
     */
    fun int(o: JSONObject?, key: String, def: Int): Int =
        o?.optInt(key, def) ?: def

    fun long(o: JSONObject?, key: String, def: Long): Long =
        o?.optLong(key, def) ?: def
}
