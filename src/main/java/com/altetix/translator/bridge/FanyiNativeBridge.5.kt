package com.altetix.translator.bridge

import android.webkit.JavascriptInterface
import com.altetix.translator.engine.util.Langs
import com.altetix.translator.util.FLog
import com.altetix.translator.util.JsonUtil
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FanyiNativeBridge {

    // Background executor for the network calls; results are delivered through EventBus.
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    @JavascriptInterface
    fun claimDevice(json: String?): String = runCatching {
        // Null or unparsable input falls back to an empty object, so claimDevice never rejects its
        // argument and still starts a claim.
        val args = JsonUtil.parse(json) ?: JSONObject()
        // If the caller sends no requestId, one is built from the current millis, such as
        // "claim-1700000000000". The caller matches the later claim_result event by this id.
        val requestId = JsonUtil.str(args, "requestId", "claim-${System.currentTimeMillis()}")
        // Only the synchronous part is covered by getOrElse. An exception thrown inside this task
        // never reaches the caller's return value.
        io.execute {
            val result = accountApi.claim()
            EventBus.push("claim_result") { payload ->
                payload.put("requestId", requestId)
                payload.put("ok", result.ok)
                payload.put("code", result.code)
                payload.put("message", result.message)
            }
        }
        // This return value only acknowledges that the request is queued. The real outcome arrives
        // later as the claim_result event.
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }.getOrElse { e ->
        FLog.e("桥方法 claimDevice 异常: ${e::class.java.simpleName}")
        JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e::class.java.simpleName}")
    }

    @JavascriptInterface
    fun summary(json: String?): String {
        // Each `return` inside this runCatching block leaves summary directly, because runCatching
        // is inline. Validation errors therefore skip getOrElse, which only handles thrown
        // exceptions.
        return runCatching {
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后再使用")
            }
            val args = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val lines = args.optJSONArray("lines")
                ?: return JsonUtil.error("BAD_REQUEST", "缺少 lines")
            // An empty array is rejected here so that no background call is made with nothing to
            // summarise.
            if (lines.length() == 0) {
                return JsonUtil.error("BAD_REQUEST", "没有可摘要的内容")
            }

            val settings = settingsRepo.current()
            val targetLang = JsonUtil.str(args, "targetLang", settings.targetLang)
            // This clamps the value instead of rejecting it. For example, 50 becomes 100 and 9000
            // becomes 4000. A missing value uses 800.
            val maxChars = JsonUtil.int(args, "maxChars", 800).coerceIn(100, 4000)
            val requestId = JsonUtil.str(args, "requestId", "summary-${System.currentTimeMillis()}")

            io.execute {
                val result = accountApi.summary(lines, targetLang, maxChars)
                if (!result.ok) FLog.w("摘要失败: ${result.code} ${result.message}")
                EventBus.push("summary_result") { payload ->
                    payload.put("requestId", requestId)
                    payload.put("ok", result.ok)
                    payload.put("code", result.code)
                    payload.put("message", result.message)
                }
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        }.getOrElse { e ->
            FLog.e("桥方法 summary 异常: ${e::class.java.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e::class.java.simpleName}")
        }
    }

    @JavascriptInterface
    fun translateImage(json: String?): String {
        return runCatching {
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后再使用")
            }
            val args = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")

            // The data is checked twice. A value like "data:image/png;base64," is not blank here,
            // but stripDataUrl turns it into "".
            val rawImage = JsonUtil.str(args, "imageBase64", "").trim()
            if (rawImage.isBlank()) {
                return JsonUtil.error("BAD_REQUEST", "图片数据为空")
            }
            val imageBase64 = stripDataUrl(rawImage)
            if (imageBase64.isBlank()) {
                return JsonUtil.error("BAD_REQUEST", "图片数据为空")
            }
            // The limit applies to the length of the base64 text, not to the decoded byte count.
            if (imageBase64.length > MAX_IMAGE_BASE64_LENGTH) {
                return JsonUtil.error("IMAGE_TOO_LARGE", "图片过大，请压缩后重试")
            }

            val rawMime = JsonUtil.str(args, "mime", "").trim().lowercase()
            if (rawMime.isBlank()) {
                return JsonUtil.error("BAD_REQUEST", "缺少图片类型 mime")
            }
            // 轻量归一：image/jpg 当作 image/jpeg。
            val mime = if (rawMime == "image/jpg") "image/jpeg" else rawMime
            if (mime !in ALLOWED_IMAGE_MIMES) {
                // The message shows the mime as the caller sent it, so "image/jpg" is reported as
                // typed, not as "image/jpeg".
                return JsonUtil.error("VALIDATION_ERROR", "不支持的图片格式：$rawMime")
            }

            val settings = settingsRepo.current()

            val rawSource = JsonUtil.str(args, "sourceLang", settings.sourceLang)
            // "auto" is kept as the literal string. Any other value is normalised, and an empty
            // result counts as invalid.
            val sourceLang = if (Langs.normalize(rawSource) == "auto") "auto" else Langs.normalize(rawSource)
            if (sourceLang.isEmpty()) {
                return JsonUtil.error("VALIDATION_ERROR", "源语言无效：$rawSource")
            }
            if (sourceLang != "auto" && !Langs.isSupported(sourceLang)) {
                return JsonUtil.error("VALIDATION_ERROR", "不支持的源语言：$rawSource")
            }

            val rawTarget = JsonUtil.str(args, "targetLang", settings.targetLang)
            val targetLang = Langs.normalize(rawTarget)
            if (targetLang.isEmpty() || !Langs.isSupported(targetLang)) {
                return JsonUtil.error("VALIDATION_ERROR", "不支持的目标语言：$rawTarget")
            }
            // The comparison uses the normalised codes, so two different spellings of the same
            // language are still rejected.
            if (sourceLang == targetLang) {
                return JsonUtil.error("VALIDATION_ERROR", "源语言与目标语言不能相同")
            }

            val requestId = JsonUtil.str(args, "requestId", "img-${System.currentTimeMillis()}")

            io.execute {
                val result = accountApi.translateImage(
                    imageBase64, mime, sourceLang, targetLang, requestId
                )
                if (!result.ok) FLog.w("图片翻译失败: ${result.code} ${result.message}")
                EventBus.push("image_translate_result") { payload ->
                    payload.put("requestId", requestId)
                    payload.put("ok", result.ok)
                    payload.put("code", result.code)
                    payload.put("message", result.message)
                }
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        }.getOrElse { e ->
            FLog.e("桥方法 translateImage 异常: ${e::class.java.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e::class.java.simpleName}")
        }
    }

    /** 兼容前端可能传入 data:*;base64,XXXX 形式，去掉前缀后再发给后端。 */
    private fun stripDataUrl(raw: String): String {
        val trimmed = raw.trim()
        // Input without a "data:" prefix is returned trimmed, as plain base64. The prefix check
        // ignores case.
        if (!trimmed.startsWith("data:", ignoreCase = true)) return trimmed
        val commaIndex = trimmed.indexOf(',')
        // A missing comma or a trailing comma returns "". For example,
        // "data:image/png;base64,AAAA" gives "AAAA", but "data:x," gives "".
        if (commaIndex < 0 || commaIndex >= trimmed.length - 1) return ""
        return trimmed.substring(commaIndex + 1).trim()
    }

    @JavascriptInterface
    fun sendVerifyCode(json: String?): String {
        return runCatching {
            val args = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val email = JsonUtil.str(args, "email", "").trim()
            // A missing or blank purpose falls back to "register". Only "register" and "reset"
            // pass the check below.
            val purpose = JsonUtil.str(args, "purpose", "register").trim().ifBlank { "register" }
            // This is only a minimal email check: the value must be non-blank and contain "@".
            if (email.isBlank() || !email.contains("@")) {
                return JsonUtil.error("BAD_REQUEST", "请输入正确的邮箱地址")
            }
            if (purpose != "register" && purpose != "reset") {
                return JsonUtil.error("BAD_REQUEST", "验证码用途不受支持")
            }
            val requestId = JsonUtil.str(args, "requestId", "code-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.sendVerifyCode(email, purpose)
                if (!result.ok) FLog.w("发送验证码失败: ${result.code} ${result.message}")
                EventBus.push("send_code_result") { payload ->
                    payload.put("requestId", requestId)
                    payload.put("ok", result.ok)
                    payload.put("code", result.code)
                    payload.put("message", result.message)
                }
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        }.getOrElse { e ->
            FLog.e("桥方法 sendVerifyCode 异常: ${e::class.java.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e::class.java.simpleName}")
        }
    }

    @JavascriptInterface
    fun resetPassword(json: String?): String {
        return runCatching {
            val args = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val email = JsonUtil.str(args, "email", "").trim()
            val code = JsonUtil.str(args, "code", "").trim()
            // The password is not trimmed, so leading and trailing spaces count toward the
            // 8-character minimum.
            val newPassword = JsonUtil.str(args, "newPassword", "")
            // The code must be exactly six ASCII digits. The email and code are trimmed before
            // this check.
            if (email.isBlank() || !email.contains("@") || !code.matches(Regex("^\\d{6}$"))) {
                return JsonUtil.error("BAD_REQUEST", "邮箱或验证码格式不正确")
            }
            if (newPassword.length < 8) {
                return JsonUtil.error("VALIDATION_ERROR", "新密码至少 8 位")
            }
            val requestId = JsonUtil.str(args, "requestId", "reset-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.resetPassword(email, code, newPassword)
                if (!result.ok) FLog.w("重置密码失败: ${result.code} ${result.message}")
                EventBus.push("password_reset_result") { payload ->
                    payload.put("requestId", requestId)
                    payload.put("ok", result.ok)
                    payload.put("code", result.code)
                    payload.put("message", result.message)
                }
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        }.getOrElse { e ->
            FLog.e("桥方法 resetPassword 异常: ${e::class.java.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e::class.java.simpleName}")
        }
    }

    companion object {
        private val ALLOWED_IMAGE_MIMES =
            setOf("image/jpeg", "image/png", "image/webp", "image/bmp", "image/tiff")

        /**
         * A base64 string longer than this is rejected with IMAGE_TOO_LARGE before any network
         * call is made.
         */
        private const val MAX_IMAGE_BASE64_LENGTH = 12_582_912
    }
}
