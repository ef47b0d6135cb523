/*
 * Turns one raw downstream WebSocket text frame into a ServerMessage value without throwing. parse
 * rejects blank or unparseable input as Unknown, lower-cases the type field and builds the
 * matching variant from JsonLite lookups. The partial and final branches share parseSpeaker to
 * clamp the speaker number. resolveLineId is a separate helper callers use to substitute a local
 * id when a frame carries a blank lineId, and no state is kept between calls.
 */
package com.altetix.translator.engine.cloud

import com.altetix.translator.engine.util.JsonLite
import java.util.Locale

/**
 * 识别 WS 下行协议解析（纯函数）：
 *  ready / partial / final / translation / billing / error / pong / finished / done
 * `finished` 与 `done` 均解析为 [ServerMessage.Finished]；其余未识别的 type 返回 [ServerMessage.Unknown]。
 *
 * 字段约定（全部可缺省）：
 *  - partial / final 帧：`speaker: Int?`（说话人号，仅 1..15 有效，其余为 null）、`speakerLabel`、
 *    `translated` + `translationEngine`、`language`、`translatedLang`。
 *  - ready 帧：可选 `audio: {sampleRate, format, channels}`（缺省回退到顶层同名字段），
 *    可选 `translation: {enabled, engine, mode, sourceLang, targetLang}`（缺省=未开启）。
 *  - billing 帧：`minutesLeft`（缺省 0）、`elapsedSec`（缺省 0）。
 */
object ServerMessageParser {

    /** 安全解析；不识别的 type 返回 [ServerMessage.Unknown]（调用侧忽略），解析异常按 Unknown 兜底不抛。 */
    fun parse(raw: String?): ServerMessage {
        // Null, empty or whitespace-only input short-circuits before any JSON parsing is
        // attempted.
        if (raw.isNullOrBlank()) return ServerMessage.Unknown
        // A thrown parse error and a null result both map to Unknown, so a malformed frame never
        // propagates an exception to the caller.
        val o = try { JsonLite.parseObject(raw) } catch (_: Exception) { return ServerMessage.Unknown }
            ?: return ServerMessage.Unknown
        // Lower-casing with Locale.ROOT lets "READY" or "Ready" match as well and avoids
        // locale-specific case rules. In billing, elapsedSec is read straight from the map as any
        // Number, so 12 and 12.5 both work but a string value becomes 0.0. An error frame without
        // a code gets CLOUD_ASR_UNAVAILABLE.
        return when (JsonLite.string(o, "type").lowercase(Locale.ROOT)) {
            "ready" -> {
                // Nested audio values win, each falling back to the top-level field and then to a
                // literal. For example, {"audio":{"format":"opus"},"sampleRate":8000} yields
                // format opus, sampleRate 8000 and channels 1. Without an audio object, only
                // top-level fields and literals are used.
                val audio = JsonLite.obj(o, "audio")
                // tr may be null here. translationEnabled is false unless the object exists and
                // its enabled flag is true, while the other translation fields are read from tr
                // as-is with empty-string defaults.
                val tr = JsonLite.obj(o, "translation")
                ServerMessage.Ready(
                    sessionId = JsonLite.string(o, "sessionId"),
                    provider = JsonLite.string(o, "provider"),
                    sampleRate = audio?.let { JsonLite.int(it, "sampleRate", JsonLite.int(o, "sampleRate", 16000)) }
                        ?: JsonLite.int(o, "sampleRate", 16000),
                    format = audio?.let { JsonLite.string(it, "format", JsonLite.string(o, "format", "pcm16")) }
                        ?: JsonLite.string(o, "format", "pcm16"),
                    channels = audio?.let { JsonLite.int(it, "channels", JsonLite.int(o, "channels", 1)) }
                        ?: JsonLite.int(o, "channels", 1),
                    language = JsonLite.string(o, "language", ""),
                    translationEnabled = tr != null && JsonLite.bool(tr, "enabled", false),
                    translationEngine = JsonLite.string(tr, "engine", ""),
                    translationMode = JsonLite.string(tr, "mode", ""),
                    translationSourceLang = JsonLite.string(tr, "sourceLang", ""),
                    translationTargetLang = JsonLite.string(tr, "targetLang", ""),
                )
            }
            "partial" -> ServerMessage.Partial(
                lineId = JsonLite.string(o, "lineId"),
                text = JsonLite.string(o, "text"),
                speaker = parseSpeaker(o),
                speakerLabel = JsonLite.string(o, "speakerLabel"),
                translated = JsonLite.string(o, "translated"),
                translationEngine = JsonLite.string(o, "translationEngine"),
                language = JsonLite.string(o, "language"),
                translatedLang = JsonLite.string(o, "translatedLang"),
            )
            "final" -> ServerMessage.Final(
                lineId = JsonLite.string(o, "lineId"),
                text = JsonLite.string(o, "text"),
                startMs = JsonLite.long(o, "startMs"),
                endMs = JsonLite.long(o, "endMs"),
                speaker = parseSpeaker(o),
                speakerLabel = JsonLite.string(o, "speakerLabel"),
                translated = JsonLite.string(o, "translated"),
                translationEngine = JsonLite.string(o, "translationEngine"),
                language = JsonLite.string(o, "language"),
                translatedLang = JsonLite.string(o, "translatedLang"),
            )
            "translation" -> ServerMessage.Translation(
                lineId = JsonLite.string(o, "lineId"),
                text = JsonLite.string(o, "text"),
                translationEngine = JsonLite.string(o, "translationEngine"),
            )
            "billing" -> ServerMessage.Billing(
                minutesLeft = JsonLite.int(o, "minutesLeft", 0),
                elapsedSec = (o["elapsedSec"] as? Number)?.toDouble() ?: 0.0,
            )
            "error" -> ServerMessage.Error(
                code = JsonLite.string(o, "code", "CLOUD_ASR_UNAVAILABLE"),
                message = JsonLite.string(o, "message"),
            )
            "pong" -> ServerMessage.Pong
            "finished" -> ServerMessage.Finished
            "done" -> ServerMessage.Finished
            else -> ServerMessage.Unknown
        }
    }

    /** `msgLineId` 为空白时取 [fallback] 生成的本地 id，否则原样返回。 */
    fun resolveLineId(msgLineId: String, fallback: () -> String): String =
        if (msgLineId.isBlank()) fallback() else msgLineId

    /** 说话人号有效范围 1..15；缺省/越界/0 → null。 */
    fun parseSpeaker(obj: Map<String, Any?>?): Int? =
        JsonLite.intOrNull(obj, "speaker")?.takeIf { it in 1..15 }
}
