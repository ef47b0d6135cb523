/*
 * Translates text by posting a JSON body with the text and normalized source and target languages
 * to a cloud endpoint under a Bearer token, and turns the reply into TranslateOutcome values.
 * prepare only checks configuration, while translate repeats those checks, returns early for empty
 * or same-language input, and then makes up to two blocking HTTP attempts. A 2xx reply goes
 * through parseSuccess and any other status through classifyHttpError; transient failures are
 * retried once after a 300 ms pause. The volatile closed flag, set by close, makes both entry
 * points return CLOUD_NOT_CONFIGURED afterwards.
 */
package com.altetix.translator.engine.cloud

import com.altetix.translator.engine.EngineError
import com.altetix.translator.engine.PrepResult
import com.altetix.translator.engine.TranslateOutcome
import com.altetix.translator.engine.Translator
import com.altetix.translator.engine.util.JsonBuild
import com.altetix.translator.engine.util.JsonLite
import com.altetix.translator.engine.util.Langs
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * CloudTranslator — 云端翻译引擎，HTTP + Bearer 访问令牌。
 *
 * 端点：POST {baseUrl}/api/translate
 * 请求：{ "text": "...", "sourceLang": "ja", "targetLang": "zh" }
 * 成功：200 JSON，字段可为 { ok:true, text:"...", engine:"cloud" } 或顶层 { text, engine }
 * 失败：4xx/5xx 常见 JSON 含 { error: { code, message }, message? }
 */
class CloudTranslator(
    private val baseUrl: String,
    private val token: String,
) : Translator {

    /**
     * callTimeout of 25 s caps the whole call, including connect, write and read, so a slow read
     * cannot run past it. retryOnConnectionFailure lets OkHttp retry connection-level failures
     * inside a single attempt of the translate loop.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Volatile because close may run on a different thread from prepare or translate, and they
     * must see the flag once it is set.
     */
    @Volatile
    private var closed = false

    override suspend fun prepare(sourceLang: String, targetLang: String): PrepResult {
        if (closed) {
            return PrepResult.Failed(EngineError("CLOUD_NOT_CONFIGURED", "云端翻译已释放"))
        }
        if (token.isBlank()) {
            return PrepResult.Failed(
                EngineError("CLOUD_NOT_CONFIGURED", "云端模式需要访问令牌，请在设置中填写"),
            )
        }
        // The base URL counts as invalid when ServerUrls.normalizeHttpBase returns null; the same
        // check is made again in translate through ServerUrls.httpUrl.
        if (ServerUrls.normalizeHttpBase(baseUrl) == null) {
            return PrepResult.Failed(
                EngineError("CLOUD_NOT_CONFIGURED", "云端服务器地址无效：$baseUrl"),
            )
        }
        return PrepResult.Ready
    }

    override suspend fun translate(
        text: String,
        sourceLang: String,
        targetLang: String,
    ): TranslateOutcome {
        if (closed) {
            return TranslateOutcome.Err(EngineError("CLOUD_NOT_CONFIGURED", "云端翻译已释放"))
        }
        // Trimming first means whitespace-only text is rejected as empty, and the trimmed form is
        // what gets sent.
        val input = text.trim()
        if (input.isEmpty()) {
            return TranslateOutcome.Err(EngineError("INTERNAL", "待翻译文本为空"))
        }

        val src = Langs.normalize(sourceLang)
        val dst = Langs.normalize(targetLang)
        if (src.isBlank() || dst.isBlank()) {
            return TranslateOutcome.Err(
                EngineError("CLOUD_TRANSLATE_FAILED", "翻译语言参数无效（$sourceLang → $targetLang）"),
            )
        }
        // Same source and target after normalization skips the network entirely and echoes the
        // trimmed input with 0 ms elapsed, for example ja to ja.
        if (src == dst) return TranslateOutcome.Ok(input, ENGINE_ID, 0)

        val url = ServerUrls.httpUrl(baseUrl, "/api/translate")
            ?: return TranslateOutcome.Err(
                EngineError("CLOUD_NOT_CONFIGURED", "云端服务器地址无效：$baseUrl"),
            )
        // The token is checked again here, so translate does not depend on prepare having run
        // first.
        if (token.isBlank()) {
            return TranslateOutcome.Err(
                EngineError("CLOUD_NOT_CONFIGURED", "云端模式需要访问令牌"),
            )
        }

        val payload = JsonBuild.obj(
            "text" to input,
            "sourceLang" to src,
            "targetLang" to dst,
        )

        // t0 is taken once before the loop, so the reported time includes a failed first attempt
        // and the 300 ms pause.
        val t0 = System.currentTimeMillis()
        var lastErr: EngineError? = null
        // Each pass resolves to an outcome or to null; null means retry. A retried error is kept
        // in lastErr so the final error can be reported if the loop ends without an outcome.
        for (attempt in 1..2) {
            val req = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .post(payload.toRequestBody(jsonMedia))
                .build()

            val result = runCatching {
                http.newCall(req).execute().use { resp ->
                    val raw = try { resp.body?.string().orEmpty() } catch (e: Exception) { if (resp.isSuccessful) throw e; "" }
                    if (!resp.isSuccessful) {
                        val err = classifyHttpError(resp.code, raw)
                        // Only 5xx, 408 and 429 count as transient. On the first attempt they
                        // yield null to retry; on the second, or for any other status such as 401
                        // or 404, the classified error is returned at once.
                        return@runCatching if (resp.code >= 500 || resp.code == 408 || resp.code == 429) {
                            // 瞬态错误：进入下一轮重试
                            if (attempt < 2) {
                                lastErr = err
                                return@runCatching null
                            }
                            TranslateOutcome.Err(err)
                        } else {
                            TranslateOutcome.Err(err)
                        }
                    }
                    // parseSuccess returns null for unrecognised JSON, which is reported with the
                    // first 160 characters of the body. When it throws CloudApiException for
                    // ok=false, that exception is reported below with the server's message.
                    val parsed = parseSuccess(raw)
                        ?: return@runCatching TranslateOutcome.Err(
                            EngineError(
                                "CLOUD_TRANSLATE_FAILED",
                                "服务器返回内容无法解析（非预期 JSON）：${raw.take(160)}",
                            ),
                        )
                    val (out, engineName) = parsed
                    TranslateOutcome.Ok(out, engineName, System.currentTimeMillis() - t0)
                }
            }.getOrElse { e ->
                if (e !is Exception) throw e
                // 非 IO 异常不重试
                if (e !is IOException || e is CloudApiException) {
                    // This return leaves translate itself, because getOrElse is inline, so non-IO
                    // exceptions and the server's own refusal are never retried. Throwables that
                    // are not Exceptions were rethrown just above.
                    return TranslateOutcome.Err(
                        EngineError("CLOUD_TRANSLATE_FAILED", "翻译失败：${e.message ?: e.javaClass.simpleName}"),
                    )
                }
                // SocketTimeoutException maps to TIMEOUT and every other IOException maps to
                // NETWORK_ERROR.
                val err = when (e) {
                    is SocketTimeoutException ->
                        EngineError("TIMEOUT", "翻译请求超时（20s）：${e.message.orEmpty()}")
                    else ->
                        EngineError("NETWORK_ERROR", "网络连接失败：${e.message ?: e.javaClass.simpleName}")
                }
                if (attempt < 2) {
                    lastErr = err
                    null
                } else {
                    TranslateOutcome.Err(err)
                }
            }

            if (result != null) return result
            // Only reached after the first attempt yielded null. Thread.sleep blocks the calling
            // thread rather than suspending.
            sleep(300)
        }

        return TranslateOutcome.Err(
            lastErr ?: EngineError("CLOUD_TRANSLATE_FAILED", "翻译失败（未知原因）"),
        )
    }

    /**
     * 解析成功响应；接受 text 字段以及可选 ok 字段。
     * 返回 null 表示结构无法识别。
     */
    @Throws(CloudApiException::class)
    fun parseSuccess(raw: String): Pair<String, String>? {
        // The return null inside runCatching leaves parseSuccess directly; a parse that throws
        // also ends in null.
        val obj = runCatching { JsonLite.parseObject(raw) ?: return null }.getOrElse { return null }
        // true is passed as the fallback for ok, so a body such as {text:"你好"} with no ok field
        // counts as success.
        val okFlag = JsonLite.bool(obj, "ok", true)
        if (!okFlag) {
            val err = JsonLite.obj(obj, "error")
            val msg = JsonLite.string(err, "message", JsonLite.string(obj, "message"))
            // ok=false 时抛出异常，由 translate 捕获
            val safe = if (msg.isBlank()) "服务器返回 ok=false" else msg
            // httpCode is always 200 here, because this path is only reached from a successful
            // HTTP status.
            throw CloudApiException(safe, httpCode = 200)
        }
        val text = JsonLite.string(obj, "text")
        if (text.isBlank()) return null
        // The engine name falls back to ENGINE_ID when the reply omits it.
        val engine = JsonLite.string(obj, "engine", ENGINE_ID)
        return text to engine
    }

    private fun classifyHttpError(code: Int, raw: String): EngineError {
        var msg = ""
        var errCode = ""
        // Parse failures are swallowed, leaving msg and errCode empty, so the status code alone
        // picks the branch.
        runCatching {
            val obj = JsonLite.parseObject(raw)
            val e = JsonLite.obj(obj, "error")
            errCode = JsonLite.string(e, "code")
            // The message is taken from error.message, then the top-level message, then detail.
            msg = JsonLite.string(e, "message", JsonLite.string(obj, "message", JsonLite.string(obj, "detail")))
        }
        val codeStr = if (errCode.isNotBlank()) " / $errCode" else ""
        val tail = if (msg.isNotBlank()) "：$msg" else ""
        return when {
            // Checked first, so a balance error code wins over any status. For example, a 503 with
            // code INSUFFICIENT_BALANCE maps to INSUFFICIENT_BALANCE, although the retry decision
            // in translate still uses the raw 503.
            code == 402 || errCode == "INSUFFICIENT_BALANCE" ->
                EngineError("INSUFFICIENT_BALANCE", msg.ifBlank { "分钟数不足，请充值" })
            // With no message in the body, a 401 yields 云端鉴权失败（HTTP 401），请检查访问令牌.
            code == 401 || code == 403 ->
                EngineError("CLOUD_AUTH_FAILED", "云端鉴权失败（HTTP $code$codeStr）${tail.ifBlank { "，请检查访问令牌" }}")
            code == 408 ->
                EngineError("TIMEOUT", "服务器处理超时（HTTP 408$codeStr）")
            code == 429 ->
                EngineError("CLOUD_TRANSLATE_FAILED", "请求过于频繁（HTTP 429$codeStr）$tail")
            code >= 500 ->
                EngineError("CLOUD_TRANSLATE_FAILED", "服务器错误（HTTP $code$codeStr）$tail")
            code == 404 ->
                EngineError("CLOUD_TRANSLATE_FAILED", "接口不存在（HTTP 404$codeStr），请检查服务器地址是否正确")
            else ->
                EngineError("CLOUD_TRANSLATE_FAILED", "翻译请求失败（HTTP $code$codeStr）$tail")
        }
    }

    private fun sleep(ms: Long) {
        // Restores the interrupt flag so callers can still see the interruption.
        try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    /**
     * Shutting down the dispatcher executor and evicting pooled connections releases the client's
     * resources. runCatching keeps close from throwing.
     */
    override fun close() {
        closed = true
        runCatching {
            http.dispatcher.executorService.shutdown()
            http.connectionPool.evictAll()
        }
    }

    /** 服务端返回 ok=false 时抛出的异常。 */
    class CloudApiException(message: String, val httpCode: Int) : IOException(message)

    companion object {
        const val ENGINE_ID = "cloud"
    }
}
