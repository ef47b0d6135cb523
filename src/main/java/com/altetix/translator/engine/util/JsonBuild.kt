/*
 * Writes flat key-value pairs as a compact JSON object string without a JSON library, escaping
 * keys and string values. Any other value, including a map or list, is written as its toString
 * text inside quotes.
 */
package com.altetix.translator.engine.util

/**
 * 紧凑 JSON 拼装（无依赖）：obj("a" to 1, "b" to "x") → {"a":1,"b":"x"}。
 * null → null；Boolean / 有限数字原样；非有限数字 → null；其余按字符串转义输出。
 */
object JsonBuild {
    fun obj(vararg pairs: Pair<String, Any?>): String = buildString {
        append('{')
        pairs.forEachIndexed { i, (k, v) ->
            if (i > 0) append(',')
            str(this, k)
            append(':')
            // Double and Float are matched before the general Number branch so that NaN and
            // infinities become null; other numbers are appended in their toString form.
            when (v) {
                null -> append("null")
                is Boolean -> append(v)
                is Double, is Float -> (v as Number).toDouble().let { if (it.isFinite()) append(v) else append("null") }
                is Number -> append(v)
                else -> str(this, v.toString())
            }
        }
        append('}')
    }

    private fun str(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ' || c == '\u2028' || c == '\u2029') sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }
}
