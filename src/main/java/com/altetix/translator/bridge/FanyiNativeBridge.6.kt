package com.altetix.translator.bridge

import android.webkit.JavascriptInterface
import com.altetix.translator.util.FLog
import com.altetix.translator.util.JsonUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

// The JavaScript bridge class. The account, purchase, password and admin handlers each parse
// their JSON argument, run the network work on the executor and report the result back
// through the event bus.
class FanyiNativeBridge(
    private val host: Host,
) {

    /**
     * One single thread runs every queued request, so network calls from all handlers finish in
     * submit order; a slow call delays every later one, including unrelated handlers.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    // ---------------------------------------------------------------- auth + manage methods --

    /**
     * 列出当前账号的登录会话。
     * 结果通过 EventBus 事件 "auth_sessions_result" 回传。
     *
     * 入参：{ requestId }
     */
    @JavascriptInterface
    fun listAuthSessions(json: String): String {
        return try {
            if (!getAccountApi().hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录")
            }
            // The login check runs before parsing, so a signed-out caller gets UNAUTHORIZED
            // whatever the argument is. Parse failures are not checked here and fall back to the
            // default requestId.
            val params = JsonUtil.parse(json)
            // The default id uses the millisecond clock, so two calls in the same millisecond
            // without a requestId get the same id; callers matching results should pass their own.
            val requestId = JsonUtil.str(params, "requestId", "sessions-" + System.currentTimeMillis())

            io.execute {
                val result = getAccountApi().listAuthSessions()
                EventBus.push("auth_sessions_result", ListAuthSessionsResult(this, requestId, result))
            }
            // This return only means the task was queued; the real outcome arrives later as an
            // event carrying the same requestId.
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 listAuthSessions 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * 注销某个登录会话。
     * 结果通过 EventBus 事件 "auth_session_revoke_result" 回传。
     *
     * 入参：{ sessionId, requestId }
     */
    @JavascriptInterface
    fun revokeAuthSession(json: String): String {
        return try {
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val sessionId = JsonUtil.str(params, "sessionId", "").trim()
            // Checked after trimming, so an id of only spaces is treated as missing.
            if (sessionId.isBlank()) {
                return JsonUtil.error("BAD_REQUEST", "缺少会话 id")
            }
            if (!getAccountApi().hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录")
            }
            val requestId = JsonUtil.str(params, "requestId", "session-revoke-" + System.currentTimeMillis())

            io.execute {
                val result = getAccountApi().revokeAuthSession(sessionId)
                EventBus.push("auth_session_revoke_result", RevokeAuthSessionResult(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 revokeAuthSession 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    // ---------------------------------------------------------------- accounts --

    /**
     * 注册或登录。异步，结果通过 EventBus 的 "auth_result" 事件回传。
     * 入参：{ email, password, code, requestId }；code 仅注册时需要。
     */
    private fun accountAuth(kind: String, json: String): String {
        return try {
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val email = JsonUtil.str(params, "email", "").trim()
            // The password is not trimmed, so leading or trailing spaces are sent as typed;
            // isBlank below still rejects an all-space password.
            val password = JsonUtil.str(params, "password", "")
            if (email.isBlank() || password.isBlank()) return JsonUtil.error("BAD_REQUEST", "邮箱和密码不能为空")
            val code = JsonUtil.str(params, "code", "").trim()
            // Only registration needs the code, and it must be exactly six ASCII digits after
            // trimming, e.g. "012345" passes, "12345" and "1234567" fail. Login ignores the code.
            if (kind == "register" && !code.matches(Regex("^\\d{6}$"))) {
                return JsonUtil.error("BAD_REQUEST", "请输入 6 位邮箱验证码")
            }

            val requestId = JsonUtil.str(params, "requestId", "$kind-" + System.currentTimeMillis())
            io.execute {
                val result =
                    if (kind == "register") getAccountApi().register(email, password, code)
                    else getAccountApi().login(email, password)
                if (result.ok) {
                    // 保存登录态后，再调用一次领取，成功时用其剩余分钟数
                    getAccountApi().saveLogin(result.body.optString("token", ""), result.body.optString("email", email))
                    getSettingsRepo().reload()
                    val claim = getAccountApi().claim()
                    // The claim's minutesLeft replaces the one in the auth body only when the
                    // claim succeeds; if the claim body lacks the field, the auth value (or 0) is
                    // kept. A failed claim leaves the auth result untouched and still reports
                    // success.
                    if (claim.ok) result.body.put("minutesLeft", claim.body.optInt("minutesLeft", result.body.optInt("minutesLeft", 0)))
                } else {
                    FLog.w("$kind 失败: ${result.code} ${result.message}")
                }
                EventBus.push("auth_result", AccountAuthResult(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 $kind 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * 打开外部链接（仅 http/https）。
     * 入参：{ url }
     */
    @JavascriptInterface
    fun openUrl(json: String): String {
        return try {
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val url = JsonUtil.str(params, "url", "").trim()
            if (url.isBlank()) return JsonUtil.error("BAD_REQUEST", "网址为空")
            val lower = url.lowercase()
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                return JsonUtil.error("BAD_URL", "只支持 http/https 链接")
            }
            host.openUrl(url)
            JsonUtil.ok("opened" to true)
        } catch (t: Throwable) {
            FLog.e("桥方法 openUrl 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * 修改登录密码。异步，结果通过 EventBus 的 "change_password_result" 事件回传。
     * 入参：{ oldPassword, newPassword, requestId }
     */
    @JavascriptInterface
    fun changePassword(json: String): String {
        return try {
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val oldPassword = JsonUtil.str(params, "oldPassword", "")
            val newPassword = JsonUtil.str(params, "newPassword", "")
            if (oldPassword.isBlank() || newPassword.isBlank()) return JsonUtil.error("BAD_REQUEST", "密码不能为空")
            // Length counts UTF-16 units of the untrimmed string, so spaces count toward the
            // eight.
            if (newPassword.length < 8) return JsonUtil.error("VALIDATION_ERROR", "新密码至少 8 位")
            if (!getAccountApi().hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录")
            val requestId = JsonUtil.str(params, "requestId", "pwd-" + System.currentTimeMillis())
            io.execute {
                val r = getAccountApi().changePassword(oldPassword, newPassword)
                if (!r.ok) FLog.w("修改密码失败: ${r.code} ${r.message}")
                EventBus.push("change_password_result", ChangePasswordResult(this, requestId, r))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 changePassword 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    // ---------------------------------------------------------------- admin --

    /**
     * 管理员端：生成兑换码（每条指定分钟数）。异步，结果通过 EventBus 的 "admin_codes_result" 事件回传。
     * 入参：{ minutes, count, note, requestId }
     *   - minutes: 1~100000 整数
     *   - count:   1~100
     *   - note:    备注
     */
    @JavascriptInterface
    fun adminGenerateCodes(json: String): String {
        return try {
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val minutes = JsonUtil.int_(params, "minutes", 0)
            val count = JsonUtil.int_(params, "count", 0)
            val note = JsonUtil.str(params, "note", "")
            // Validation runs before the login check, so a bad argument yields VALIDATION_ERROR
            // even when signed out. A missing or non-integer field falls to 0 and is rejected
            // here.
            if (minutes !in 1..100000) return JsonUtil.error("VALIDATION_ERROR", "分钟数需为 1–100000 的整数")
            if (count !in 1..100) return JsonUtil.error("VALIDATION_ERROR", "一次最多提取 100 个兑换码")
            if (!getAccountApi().hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val requestId = JsonUtil.str(params, "requestId", "codes-" + System.currentTimeMillis())

            val codesBridge = this
            io.execute {
                val r = getAccountApi().adminGenerateCodes(minutes, count, note)
                if (!r.ok) FLog.w("生成兑换码失败: ${r.code} ${r.message}")
                EventBus.push("admin_codes_result", AdminCodesResult(codesBridge, requestId, r))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 adminGenerateCodes 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * 获取购买链接。异步，结果通过 EventBus 的 "purchase_url_result" 事件回传。
     * 入参：{ requestId }
     */
    @JavascriptInterface
    fun getPurchaseUrl(json: String): String {
        return try {
            // Unlike the other handlers, invalid or absent JSON is not an error here; an empty
            // object stands in so only the default requestId is used.
            val params = JsonUtil.parse(json) ?: JSONObject()
            val requestId = JsonUtil.str(params, "requestId", "url-" + System.currentTimeMillis())
            io.execute {
                val r = getAccountApi().purchaseUrl()
                EventBus.push("purchase_url_result", PurchaseUrlResult(this, requestId, r))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 getPurchaseUrl 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * 管理员端：分页获取用户列表。异步，结果通过 EventBus 的 "admin_users_result" 事件回传。
     * 入参：{ offset, limit, query, sort, requestId }；offset 不小于 0，limit 限制在 1~100。
     */
    @JavascriptInterface
    fun adminListUsers(json: String): String {
        return try {
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val offset = JsonUtil.int_(params, "offset", 0).coerceAtLeast(0)
            // Out-of-range paging is clamped, not rejected: limit 0 becomes 1, 500 becomes 100,
            // and a negative offset becomes 0.
            val limit = JsonUtil.int_(params, "limit", 50).coerceIn(1, 100)
            val query = JsonUtil.str(params, "query", "").trim()
            val sort = JsonUtil.str(params, "sort", "").trim()
            if (!getAccountApi().hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val requestId = JsonUtil.str(params, "requestId", "users-" + System.currentTimeMillis())
            io.execute {
                val r = getAccountApi().adminListUsers(offset, limit, query, sort)
                if (!r.ok) FLog.w("获取用户列表失败: ${r.code} ${r.message}")
                EventBus.push("admin_users_result", AdminUsersResult(this, requestId, r))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 adminListUsers 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

}
