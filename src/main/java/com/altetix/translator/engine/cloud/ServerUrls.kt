/*
 * Normalizes a user-entered server address into canonical HTTP(S) or WS(S) base strings and
 * appends the service paths and query parameters. normalizeHttpBase is the single point of
 * validation. normalizeWsBase, httpUrl and asrStreamUrl all derive from it and return null
 * whenever it does, and encode percent-escapes the query values.
 */
package com.altetix.translator.engine.cloud

import java.net.URI

/** URL 拼装（纯函数）：统一把用户配的服务器地址规整为 WS/HTTP 基址，再拼具体路径。 */
object ServerUrls {
    /**
     * 规整为 HTTP(S) 基址（无尾斜杠、无 query/fragment）。允许 http/https/ws/wss 输入：
     *  - 缺 scheme 默认补 https；
     *  - ws→http、wss→https；
     *  - 非 http/https/ws/wss 的显式 scheme（ftp/file/javascript 等）→ null。
     */
    fun normalizeHttpBase(raw: String?): String? {
        val s = raw?.trim()?.ifEmpty { null } ?: return null
        // The scheme check only runs when a scheme separator is present, so a bare "host:8080"
        // skips it and gets https prepended below.
        if ("://" in s) {
            val scheme = s.substringBefore("://").lowercase()
            if (scheme !in setOf("http", "https", "ws", "wss")) return null    // 非 HTTP 类显式 scheme 拒绝
        }
        val withScheme = when {
            s.startsWith("http://", true) || s.startsWith("https://", true) -> s
            s.startsWith("ws://", true) -> "http://" + s.substring(5)
            s.startsWith("wss://", true) -> "https://" + s.substring(6)
            s.startsWith("//") -> "https:$s"
            else -> "https://$s"
        }
        return try {
            // Only scheme, host, port and path are copied into the result, so user info, query and
            // fragment are dropped. A null host, which URI returns when it cannot parse a server
            // authority, rejects the address.
            val u: URI = URI(withScheme)
            val scheme = u.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") return null
            val host = u.host ?: return null
            if (host.isBlank()) return null
            // URI reports -1 when no port is given, so the port segment appears only for an
            // explicit one such as :8443.
            val port = if (u.port > 0) ":" + u.port else ""
            // Every trailing slash is removed, so appending "/api/..." later never produces a
            // double slash.
            val path = (u.path ?: "").trimEnd('/')
            "$scheme://$host$port$path"
        } catch (_: Exception) {
            null
        }
    }

    /** http(s)→ws(s)。 */
    fun normalizeWsBase(raw: String?): String? {
        val http = normalizeHttpBase(raw) ?: return null
        return if (http.startsWith("https://", true)) "wss://" + http.substring(8)
        else "ws://" + http.substring(7)
    }

    /**
     * 语音识别流 WS 地址：`/api/asr/stream?sourceLang=&format=pcm16&sampleRate=16000&channels=1[&deviceId=&billingSessionId=&targetLang=&translationMode=]`。
     * 可选参数仅在非空白时携带。
     */
    fun asrStreamUrl(
        rawBase: String?,
        sourceLang: String,
        sampleRate: Int = 16000,
        deviceId: String = "",
        billingSessionId: String = "",
        targetLang: String = "",
        translationMode: String = "",
    ): String? {
        val ws = normalizeWsBase(rawBase) ?: return null
        return buildString {
            append(ws)
            append("/api/asr/stream?sourceLang=").append(encode(sourceLang))
            append("&format=pcm16&sampleRate=").append(sampleRate)
            append("&channels=1")
            if (deviceId.isNotBlank()) append("&deviceId=").append(encode(deviceId))
            if (billingSessionId.isNotBlank()) append("&billingSessionId=").append(encode(billingSessionId))
            // 翻译透传（仅非空时携带）
            if (targetLang.isNotBlank()) append("&targetLang=").append(encode(targetLang))
            if (translationMode.isNotBlank()) append("&translationMode=").append(encode(translationMode))
        }
    }

    /** HTTP 路径拼装，如 httpUrl(base, "/api/health")。 */
    fun httpUrl(rawBase: String?, path: String): String? {
        val base = normalizeHttpBase(rawBase) ?: return null
        val p = if (path.startsWith("/")) path else "/$path"
        return base + p
    }

    /**
     * Because isLetterOrDigit is Unicode-aware, "中文" passes through unchanged while "a b+c"
     * becomes a%20b%2Bc. %02X on a Byte renders a negative byte as its unsigned two hex digits.
     */
    fun encode(s: String): String = buildString {
        for (c in s) {
            when {   // 字母数字（含非 ASCII 字母）与 -_.~ 原样保留，其余按 UTF-8 逐字节 %XX
                c.isLetterOrDigit() || c == '-' || c == '_' || c == '.' || c == '~' -> append(c)
                else -> for (b in c.toString().toByteArray(Charsets.UTF_8)) append('%').append("%02X".format(b))
            }
        }
    }
}
