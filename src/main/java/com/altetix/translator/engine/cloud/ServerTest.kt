/*
 * Runs a one-shot connectivity check against a configured server and turns the outcome into a
 * ServerTestResult with a Chinese status message. run builds the health URL through ServerUrls and
 * issues a synchronous GET on a shared OkHttp client. It maps non-2xx codes and exceptions to
 * failure results and hands a successful body to parseHealth, which derives the ok flag and a
 * summary line from the JSON. run blocks the calling thread for up to the call timeout.
 */
package com.altetix.translator.engine.cloud

import com.altetix.translator.engine.ServerTestResult
import com.altetix.translator.engine.util.JsonLite
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * “测试连接”探测服务器：`GET /api/health`，解析 `{version, asr, mt, status, ok}`。
 * HTTP 失败给中文错误（404 提示检查地址前缀等）。纯 OkHttp，无 UI 依赖。
 */
object ServerTest {
    /**
     * One client is shared by every run. The 8-second connect and read timeouts, the 10-second
     * whole-call limit and disabled retry keep a failed test bounded instead of repeating the
     * attempt.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    fun run(baseUrl: String, token: String): ServerTestResult {
        // An address that normalizeHttpBase rejects never reaches the network; latency is reported
        // as 0, and a blank address is shown as （空）.
        val url = ServerUrls.httpUrl(baseUrl, "/api/health")
            ?: return ServerTestResult(false, 0, "服务器地址无效：${baseUrl.ifBlank { "（空）" }}")
        // The Authorization header is only added for a non-blank token, so a server without
        // authentication can be tested with an empty token.
        val req = Request.Builder().url(url).header("Accept", "application/json").get()
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
            .build()
        // The clock starts before execute, so the reported latency includes connection and TLS
        // setup, not just server processing.
        val t0 = System.currentTimeMillis()
        return try {
            http.newCall(req).execute().use { resp ->
                val latency = System.currentTimeMillis() - t0
                // A failure while reading the body is swallowed to an empty string, so the
                // status-code message below is still produced.
                val text = try { resp.body?.string().orEmpty() } catch (_: Exception) { "" }
                if (!resp.isSuccessful) {
                    val msg = when (resp.code) {
                        401, 403 -> "鉴权失败（HTTP ${resp.code}），令牌无效或缺失"
                        404 -> "健康检查接口不存在（HTTP 404），请检查地址是否包含正确的前缀"
                        in 500..599 -> "服务器内部错误（HTTP ${resp.code}）"
                        else -> "请求失败（HTTP ${resp.code}）"
                    }
                    // This return exits run directly because use is inline, and the response is
                    // still closed; raw keeps the error body.
                    return ServerTestResult(false, latency, msg, raw = text)
                }
                parseHealth(text, latency)
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so this catch must stay above
            // the IOException one or timeouts would be reported as generic network errors.
            ServerTestResult(false, System.currentTimeMillis() - t0, "连接超时：服务器无响应（${e.message ?: ""}）")
        } catch (e: IOException) {
            ServerTestResult(false, System.currentTimeMillis() - t0, "网络错误：${e.message ?: e.javaClass.simpleName}")
        } catch (e: Exception) {
            // Any other exception still yields a failed result rather than escaping to the caller.
            ServerTestResult(false, System.currentTimeMillis() - t0, "测试失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** 解析 health JSON。 */
    fun parseHealth(raw: String, latencyMs: Long): ServerTestResult {
        val o = try { JsonLite.parseObject(raw) } catch (_: Exception) { null }
            ?: return ServerTestResult(false, latencyMs, "服务器返回内容无法解析为 JSON：${raw.take(120)}", raw = raw)
        // A missing status counts as ok, and ok defaults to status == "ok". The test passes only
        // when both agree, so {"ok":true,"status":"degraded"} reports 服务异常（status=degraded）.
        val status = JsonLite.string(o, "status", "ok").lowercase()
        val version = JsonLite.string(o, "version")
        val asr = JsonLite.obj(o, "asr")
        val mt = JsonLite.obj(o, "mt")
        // Absent asr or mt objects or absent ready flags are treated as ready; only an explicit
        // false marks a component unavailable.
        val asrReady = JsonLite.bool(asr, "ready", true)
        val mtReady = JsonLite.bool(mt, "ready", true)
        val ok = JsonLite.bool(o, "ok", status == "ok")
        val parts = mutableListOf<String>()
        parts += if (ok && status == "ok") "连接成功，延迟 ${latencyMs} ms" else "服务异常（status=$status）"
        if (!version.isNullOrBlank()) parts += "版本 $version"
        // Each component line needs a provider (asr) or model (mt) name, and without one it reads
        // 未配置 regardless of the ready flag. For example, asr {"provider":"x","ready":false} gives
        // ASR：x（不可用）.
        parts += asr.let { a -> JsonLite.string(a, "provider").let { p -> if (p.isNullOrBlank()) "ASR：未配置" else "ASR：$p" + if (asrReady) "（就绪）" else "（不可用）" } }
        parts += mt.let { a -> JsonLite.string(a, "model").let { p -> if (p.isNullOrBlank()) "翻译：未配置" else "翻译：$p" + if (!mtReady) "（不可用）" else "（就绪）" } }
        // asrProvider and mtModel carry only the name, with the 不可用 suffix appended solely when
        // not ready, and are empty when no name is given.
        return ServerTestResult(
            ok = ok && status == "ok",
            latencyMs = latencyMs,
            message = parts.joinToString(" · "),
            version = version,
            asrProvider = JsonLite.string(asr, "provider").let { if (it.isNullOrBlank()) "" else it + if (asrReady) "" else "（不可用）" },
            mtModel = JsonLite.string(mt, "model").let { if (it.isNullOrBlank()) "" else it + if (mtReady) "" else "（不可用）" },
            raw = raw,
        )
    }
}
