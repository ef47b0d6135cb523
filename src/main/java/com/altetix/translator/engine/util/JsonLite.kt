/*
 * Turns JSON text into plain Kotlin values and reads typed fields from the resulting maps. parse
 * drives a private recursive-descent Parser that moves one cursor through the string. parseValue
 * looks at the next non-space character and hands off to the object, array, string, literal or
 * number routine, and the object and array routines call parseValue again for each member. Objects
 * come back as insertion-ordered maps, arrays as lists, integers as Long and other numbers as
 * Double. The accessors take a possibly null map and coerce between strings, numbers and booleans,
 * returning a default instead of throwing.
 */
package com.altetix.translator.engine.util

import kotlin.math.floor

/**
 * 轻量 JSON 工具。
 *   - [parse] 将原始 JSON 文本解析为
 *     `Map<String,Any?> / List<Any?> / String / Number / Boolean / null`。
 *   - [string]/[long]/[int]/[bool] 带安全默认值的取值辅助。
 */
object JsonLite {

    /** 解析合法 JSON；非法（含空文本）时抛 [IllegalArgumentException]。 */
    fun parse(text: String): Any? {
        // A new Parser is made for each call, so the cursor never carries over from one parse to
        // the next.
        val p = Parser(text)
        val v = p.parseValue()
        // Only whitespace may follow the single top-level value, so input such as "1 2" or "{}x"
        // fails here.
        p.skipWs()
        require(p.eof()) { "JSON 尾部存在多余字符" }
        return v
    }

    /**
     * Returns null when valid text holds something other than an object, such as an array;
     * malformed text still throws from parse.
     */
    @Suppress("UNCHECKED_CAST")
    fun parseObject(text: String): Map<String, Any?>? = parse(text) as? Map<String, Any?>

    /**
     * A number with a whole value prints without a fraction, so 3.0 gives "3" and 2.5 gives "2.5".
     * Nested objects and arrays give def, as a missing key or a JSON null does.
     */
    fun string(m: Map<String, Any?>?, key: String, def: String = ""): String =
        when (val v = m?.get(key)) {
            null -> def
            is String -> v
            is Number -> v.toDouble().let { d ->
                if (d == floor(d) && !d.isInfinite()) v.toLong().toString() else v.toString()
            }
            is Boolean -> v.toString()
            else -> def
        }

    /**
     * Doubles are truncated, so 2.9 gives 2. Strings are trimmed first, so " 42 " gives 42, but
     * "4.5" gives def because toLongOrNull accepts only integer text.
     */
    fun long(m: Map<String, Any?>?, key: String, def: Long = 0L): Long =
        when (val v = m?.get(key)) {
            null -> def
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull() ?: def
            else -> def
        }

    /**
     * Uses the same coercion rules as long, narrowed to Int through toInt.
     */
    fun int(m: Map<String, Any?>?, key: String, def: Int = 0): Int =
        when (val v = m?.get(key)) {
            null -> def
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull() ?: def
            else -> def
        }

    /**
     * A missing key, a JSON null, unparsable text or any other type gives null, so callers can
     * tell a missing value from 0.
     */
    fun intOrNull(m: Map<String, Any?>?, key: String): Int? =
        when (val v = m?.get(key)) {
            null -> null
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull()
            else -> null
        }

    /**
     * A key that is present but holds JSON null counts as absent.
     */
    fun has(m: Map<String, Any?>?, key: String): Boolean =
        m != null && m.containsKey(key) && m[key] != null

    /**
     * Only the string "true", in any case, counts as true; "yes" or "1" give false rather than
     * def. Numbers count as true when nonzero.
     */
    fun bool(m: Map<String, Any?>?, key: String, def: Boolean = false): Boolean =
        when (val v = m?.get(key)) {
            null -> def
            is Boolean -> v
            is String -> v.equals("true", ignoreCase = true)
            is Number -> v.toDouble() != 0.0
            else -> def
        }

    @Suppress("UNCHECKED_CAST")
    fun obj(m: Map<String, Any?>?, key: String): Map<String, Any?>? = m?.get(key) as? Map<String, Any?>

    /**
     * A missing key or a value that is not an array gives an empty list, so callers can iterate
     * without null checks.
     */
    @Suppress("UNCHECKED_CAST")
    fun array(m: Map<String, Any?>?, key: String): List<Any?> = (m?.get(key) as? List<Any?>) ?: emptyList()

    /**
     * Elements that are not strings, including numbers and nulls, are dropped, so the result can
     * be shorter than the array.
     */
    fun stringList(m: Map<String, Any?>?, key: String): List<String> =
        array(m, key).mapNotNull { it as? String }

    @Suppress("UNCHECKED_CAST")
    fun objectList(m: Map<String, Any?>?, key: String): List<Map<String, Any?>> =
        array(m, key).mapNotNull { it as? Map<String, Any?> }

    // ============================ 内部解析器 ============================

    private class Parser(private val s: String) {
        /**
         * All parse routines share this one cursor, and each routine leaves it just past the text
         * it consumed.
         */
        private var i = 0
        fun eof(): Boolean = i >= s.length

        fun skipWs() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        fun parseValue(): Any? {
            skipWs()
            // Empty or whitespace-only input ends here, as does a missing value after ':' or ','.
            if (i >= s.length) throw IllegalArgumentException("JSON 提前结束")
            return when (s[i]) {
                '{' -> parseObjectValue()
                '[' -> parseArrayValue()
                '"' -> parseString()
                't' -> parseLiteral("true", true)
                'f' -> parseLiteral("false", false)
                'n' -> parseLiteral("null", null)
                '-' -> parseNumber()
                else -> if (s[i].isDigit()) parseNumber() else throw IllegalArgumentException("非法字符 '${s[i]}' @ $i")
            }
        }

        private fun parseLiteral(word: String, value: Any?): Any? {
            // Matching at the cursor rejects a cut-off word such as "tru". Whatever follows the
            // word is left for the caller to check.
            if (!s.startsWith(word, i)) throw IllegalArgumentException("非法字面量 @ $i")
            i += word.length
            return value
        }

        private fun parseObjectValue(): Map<String, Any?> {
            i++ // {
            val map = LinkedHashMap<String, Any?>()
            skipWs()
            // An empty object is accepted only at this point, so a trailing comma as in {"a":1,}
            // fails the key check below.
            if (i < s.length && s[i] == '}') { i++; return map }
            while (true) {
                skipWs()
                if (i >= s.length || s[i] != '"') throw IllegalArgumentException("对象 key 必须是字符串 @ $i")
                val k = parseString()
                skipWs()
                if (i >= s.length || s[i] != ':') throw IllegalArgumentException("缺少 ':' @ $i")
                // A repeated key replaces the earlier value, but the key keeps its first position
                // in the LinkedHashMap.
                i++
                map[k] = parseValue()
                skipWs()
                if (i >= s.length) throw IllegalArgumentException("对象未闭合")
                // After each member, a comma goes on to the next key and a closing brace ends the
                // object.
                when (s[i]) {
                    ',' -> i++
                    '}' -> { i++; return map }
                    else -> throw IllegalArgumentException("对象中出现非法字符 '${s[i]}' @ $i")
                }
            }
        }

        private fun parseArrayValue(): List<Any?> {
            i++ // [
            val list = ArrayList<Any?>()
            skipWs()
            // An empty array is accepted only here, so in [1,] the later parseValue call meets ']'
            // and throws.
            if (i < s.length && s[i] == ']') { i++; return list }
            while (true) {
                list.add(parseValue())
                skipWs()
                if (i >= s.length) throw IllegalArgumentException("数组未闭合")
                when (s[i]) {
                    ',' -> i++
                    ']' -> { i++; return list }
                    else -> throw IllegalArgumentException("数组中出现非法字符 '${s[i]}' @ $i")
                }
            }
        }

        private fun parseString(): String {
            i++ // opening quote
            val sb = StringBuilder()
            while (i < s.length) {
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (i >= s.length) throw IllegalArgumentException("转义未完成")
                        // Covers the simple escapes from the JSON grammar; any other escape letter
                        // throws.
                        when (val e = s[i++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                // Exactly four hex digits make one UTF-16 char. A surrogate pair
                                // written as two escapes therefore adds two chars, which together
                                // form the pair. Non-hex text makes toInt(16) throw
                                // NumberFormatException, which is itself an
                                // IllegalArgumentException.
                                if (i + 4 > s.length) throw IllegalArgumentException("\\u 转义不完整")
                                val hex = s.substring(i, i + 4); i += 4
                                sb.append(hex.toInt(16).toChar())
                            }
                            else -> throw IllegalArgumentException("非法转义 '\\$e'")
                        }
                    }
                    else -> sb.append(c)
                }
            }
            // Reached only when the text ends before the closing quote.
            throw IllegalArgumentException("字符串未闭合")
        }

        /**
         * Scans the sign, digits, fraction and exponent loosely; the conversion at the end does
         * the final checking.
         */
        private fun parseNumber(): Number {
            val start = i
            var isFloat = false
            if (i < s.length && s[i] == '-') i++
            while (i < s.length && s[i].isDigit()) i++
            if (i < s.length && s[i] == '.') { isFloat = true; i++; while (i < s.length && s[i].isDigit()) i++ }
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                isFloat = true; i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                while (i < s.length && s[i].isDigit()) i++
            }
            val raw = s.substring(start, i)
            // Rejects a lone '-', and the empty text left when a '-' is followed by no digit.
            if (raw.isEmpty() || raw == "-") throw IllegalArgumentException("非法数字 @ $start")
            // Integer text becomes Long, and values outside the Long range, for example 20 digits,
            // fall back to Double. Text with a fraction or an exponent, such as "1.5" or "2e3",
            // always becomes Double.
            return if (isFloat) raw.toDouble() else raw.toLongOrNull() ?: raw.toDouble()
        }
    }
}
