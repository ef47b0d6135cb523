/*
 * AccountApi is a blocking HTTP client for the translation server's account, redemption-code,
 * payment, admin, summary and image-translation endpoints, with the base URL read from settings on
 * each call. Public methods build a JSON body or path and pass it to get, post, put or postOn;
 * each of these checks the base URL and token before calling execute. execute turns the HTTP
 * status, the server's `ok` flag or any exception into a Result, so callers branch on `code`
 * rather than catching. Most calls use the user token from TokenStore and fall back to the
 * settings token, while payment, session and postAsUser calls require the user token. Both OkHttp
 * clients share the User-Agent interceptor, and the last-used email lives in its own preferences
 * file.
 */
package com.altetix.translator.bridge

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.altetix.translator.engine.cloud.ServerUrls
import com.altetix.translator.settings.DeviceIdentity
import com.altetix.translator.settings.SettingsRepository
import com.altetix.translator.settings.TokenStore
import com.altetix.translator.util.FLog
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * 账户 / 兑换码 / 支付 HTTP 客户端。
 *
 * 直接使用 [Result] 风格，便于调用方按需翻译错误码为中文提示。
 * 最近使用的邮箱保存在独立的 SharedPreferences 中，用户令牌由 [TokenStore] 管理；
 * 请求时以 `Authorization: Bearer <token>` 发送。
 */
class AccountApi(context: Context) {

    /**
     * Storage, token and settings lookups all go through the application context, not the context
     * passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Looked up on first use by baseUrl or authToken, not when the object is constructed.
     */
    private val settingsRepo by lazy { SettingsRepository.get(appContext) }
    /**
     * This file holds only the last email under KEY_EMAIL; tokens are kept by TokenStore, not
     * here.
     */
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("fanyi_account", Context.MODE_PRIVATE)

    /** 每条请求统一带上 User-Agent。 */
    private val userAgentInterceptor = Interceptor { chain ->
        val req = chain.request().newBuilder()
            .header("User-Agent", deviceUserAgent())
            .build()
        // header() replaces any User-Agent already on the request instead of adding a second one.
        chain.proceed(req)
    }

    /**
     * Runs for every request through the interceptor, so the string is rebuilt each time rather
     * than cached.
     */
    private fun deviceUserAgent(): String {
        // If a Build lookup throws, the model falls back to an empty string and the SDK to 0, so
        // the request still goes out.
        val model = try { Build.MANUFACTURER + " " + Build.MODEL } catch (_: Throwable) { "" }
        val version = try { "1.0.25" } catch (_: Throwable) { "" }
        val sdk = try { Build.VERSION.SDK_INT } catch (_: Throwable) { 0 }
        return DeviceUserAgent.format(version, sdk, model)
    }

    /** 设备稳定标识（[DeviceIdentity.stableId]）。 */
    fun getDeviceId(): String = DeviceIdentity.stableId(appContext)

    // ---- 登录态 ----

    /** 当前用户令牌；读取失败时返回空串。 */
    fun userToken(): String = try {
        // Any Throwable from TokenStore is logged by class name only, and "" is returned, which
        // every caller treats as logged out.
        TokenStore.getUserToken(appContext)
    } catch (e: Throwable) {
        FLog.w("读取用户令牌失败: ${e.javaClass.simpleName}")
        ""
    }
    /**
     * A token made only of whitespace counts as absent.
     */
    fun hasUserToken(): Boolean = userToken().isNotBlank()

    /** 登录成功后保存令牌与邮箱。 */
    fun saveLogin(token: String, email: String) {
        // A blank token is not written, so an earlier token stays in place; the email is written
        // regardless, even when empty.
        if (token.isNotBlank()) TokenStore.putUserToken(appContext, token)
        prefs.edit().putString(KEY_EMAIL, email).apply()
    }

    /** 最近使用的邮箱（用于登录框预填）。 */
    fun email(): String = prefs.getString(KEY_EMAIL, "") ?: ""

    /**
     * 启动时校验令牌是否仍有效（[me] 返回 UNAUTHORIZED 则清会话）。
     * 其它失败（如弱网/5xx）不登出。
     */
    fun validateOnStartup() {
        // No network call is made when there is no user token.
        if (!hasUserToken()) return
        val r = me()
        if (r.ok) return
        // Only UNAUTHORIZED clears the session; parseError produces it from the server's own code
        // or from a bare 401/403. TIMEOUT, NETWORK_ERROR and SERVER_ERROR leave the user logged
        // in.
        if (r.code == "UNAUTHORIZED") {
            logout()
            // Settings are reloaded only after the token has been removed.
            SettingsRepository.get(appContext).reload()
            FLog.w("用户令牌已失效，已回到未登录状态")
        }
    }

    /** 清除对外账号会话（令牌 + 邮箱）。 */
    fun logout() {
        // Clears local state only; ending the server-side session is done separately through
        // revoke.
        TokenStore.removeUserToken(appContext)
        prefs.edit().remove(KEY_EMAIL).apply()
    }

    // ---- 结果 ----

    data class Result(
        val ok: Boolean,
        val body: JSONObject = JSONObject(),
        val code: String = "",
        val message: String = "",
        val httpStatus: Int = 0,
    )

    // ---- 接口 ----

    /** 邮箱+密码登录。 */
    fun login(email: String, password: String): Result {
        /**
         * Goes through post with authToken, so with no user token and no settings token it returns
         * CLOUD_NOT_CONFIGURED without sending anything.
         */
        val body = JSONObject().put("email", email).put("password", password).put("deviceId", getDeviceId())
        return post("/api/auth/login", body)
    }

    /** 邮箱 + 密码 + 邮箱验证码注册。 */
    fun register(email: String, password: String, code: String): Result {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("code", code)
            .put("deviceId", getDeviceId())
        return post("/api/auth/register", body)
    }

    /** 给指定邮箱发送邮箱验证码（失败原因看 [Result.code]）；[purpose] 为空时按注册处理。 */
    fun sendVerifyCode(
        email: String,
        purpose: String = "register",
    ): Result {
        // A purpose given explicitly as blank is sent as "register", the same as the default.
        val body = JSONObject()
            .put("email", email)
            .put("purpose", purpose.ifBlank { "register" })
        return post("/api/auth/send-code", body)
    }

    /** 获取当前用户详情（由服务器返回）。 */
    fun me(): Result = get("/api/me?deviceId=" + ServerUrls.encode(getDeviceId()))

    /** 兑换码兑换，body 含 `deviceId` + `code`。 */
    fun redeem(code: String): Result {
        // The device id goes with the code so the server can tie the redemption to this device.
        val body = JSONObject().put("deviceId", getDeviceId()).put("code", code)
        return post("/api/redeem", body)
    }

    /**
     * 重置密码：以邮箱 + 一次性验证码为身份证明，把密码改为 [newPassword]。
     */
    fun resetPassword(email: String, code: String, newPassword: String): Result {
        // Unlike login and register, no deviceId is added here.
        val body = JSONObject()
            .put("email", email)
            .put("code", code)
            .put("newPassword", newPassword)
        return post("/api/auth/reset-password", body)
    }

    /** 以当前设备 ID 认领（`/api/auth/claim`）。 */
    fun claim(): Result {
        // The body is only the device id; the token still comes from authToken.
        val body = JSONObject().put("deviceId", getDeviceId())
        return post("/api/auth/claim", body)
    }

    /** 拉取当前用户的登录会话列表（需用户令牌）。 */
    fun listAuthSessions(): Result = getAsUser("/api/auth/sessions")

    /** 撤销指定会话（`DELETE /api/auth/sessions/<id>`，需用户令牌）。 */
    fun revokeAuthSession(sessionId: String): Result {
        // The id is trimmed and a blank id is rejected before the token or base URL is checked.
        val id = sessionId.trim()
        if (id.isBlank()) {
            return Result(false, code = "BAD_REQUEST", message = "会话 id 不能为空")
        }
        // User token only, with no fallback to the settings token, so a logged-out device gets a
        // local UNAUTHORIZED.
        val token = userToken()
        if (token.isBlank()) return unauthorizedResult()
        val base = baseUrl()
        if (base.isBlank()) {
            return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "服务器地址未配置")
        }
        // The id passes through ServerUrls.encode before it is appended as the last path segment.
        val url = ServerUrls.httpUrl(base, "/api/auth/sessions/" + ServerUrls.encode(id))
            ?: return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "服务器地址无效：$base")
        // DELETE is sent without a body.
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer " + token)
            .header("Accept", "application/json")
            .delete()
            .build()
        return execute(req)
    }

    /** 对多行文本做总结（`/api/summary`），结果不超过 [maxChars]。 */
    fun summary(lines: JSONArray, targetLang: String, maxChars: Int): Result {
        // maxChars is sent unchanged; no clamping happens on this side.
        val body = JSONObject()
            .put("lines", lines)
            .put("targetLang", targetLang)
            .put("maxChars", maxChars)
            .put("deviceId", getDeviceId())
        return post("/api/summary", body)
    }

    /**
     * 图片翻译：把一张图片发到 `POST /api/translate-image`。
     * 请求体：`{ imageBase64, mime, sourceLang, targetLang }`，[requestId] 非空时一并带上。
     * 使用长超时的 [imageHttp]。
     */
    fun translateImage(imageBase64: String, mime: String, sourceLang: String, targetLang: String, requestId: String = ""): Result {
        // The four required fields are always present, and requestId is added only when non-blank.
        val body = JSONObject()
            .put("imageBase64", imageBase64)
            .put("mime", mime)
            .put("sourceLang", sourceLang)
            .put("targetLang", targetLang)
        if (requestId.isNotBlank()) body.put("requestId", requestId)
        // Uses imageHttp, which allows 180 s per call against 150 s for http, and the token may
        // fall back to the settings token.
        return postOn(imageHttp, "/api/translate-image", body, authToken())
    }

    /** 修改密码（`POST /api/auth/change-password`）。 */
    fun changePassword(oldPassword: String, newPassword: String): Result {
        // Goes through post, not postAsUser, so the settings token can stand in when no user is
        // logged in.
        val body = JSONObject()
            .put("oldPassword", oldPassword)
            .put("newPassword", newPassword)
        return post("/api/auth/change-password", body)
    }

    // ---- 内部 HTTP 便捷 ----

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(userAgentInterceptor)
        .build()

    /** 图片翻译专用：耗时长，放宽读写与整体超时。 */
    private val imageHttp = http.newBuilder()
        .readTimeout(170, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * One media type is shared by every JSON body sent by post, put and requestAsUser.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Read fresh on each request, so changes to the server address apply without a new AccountApi.
     */
    private fun baseUrl(): String = settingsRepo.current().serverBaseUrl
    /** 请求令牌：优先用户令牌，缺失时回退设置中的令牌。 */
    private fun authToken(): String {
        // Example: user token "" and settings token "abc" gives "abc"; if both are blank, the
        // result is "" and the helpers report CLOUD_NOT_CONFIGURED.
        return userToken().ifBlank { settingsRepo.current().token }
    }

    /**
     * GET with the fallback token, used by me, purchaseUrl and adminListUsers.
     */
    private fun get(pathAndQuery: String): Result = getWithToken(pathAndQuery, authToken())

    /**
     * Checks run in this order: base URL, token, then URL parsing. A null from ServerUrls.httpUrl
     * is reported as CLOUD_NOT_CONFIGURED with the base URL in the message.
     */
    private fun getWithToken(pathAndQuery: String, token: String): Result {
        val base = baseUrl()
        if (base.isBlank()) {
            return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "服务器地址未配置")
        }
        if (token.isBlank()) {
            return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "访问令牌未配置")
        }
        val url = ServerUrls.httpUrl(base, pathAndQuery)
            ?: return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "服务器地址无效：$base")
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer " + token)
            .header("Accept", "application/json")
            .get()
            .build()
        return execute(req)
    }

    /**
     * A missing user token gives UNAUTHORIZED without a request, the same code a server 401
     * yields, so callers can handle both alike.
     */
    private fun getAsUser(pathAndQuery: String): Result {
        val token = userToken()
        if (token.isBlank()) {
            return unauthorizedResult()
        }
        return getWithToken(pathAndQuery, token)
    }

    /**
     * POST counterpart of getAsUser, used by createPaymentOrder and postAsUserJson.
     */
    private fun postAsUser(path: String, body: JSONObject): Result {
        val token = userToken()
        if (token.isBlank()) {
            return unauthorizedResult()
        }
        return post(path, body, token)
    }

    /** 以用户令牌 POST 任意 `/api/...` 路径。 */
    fun postAsUserJson(path: String, body: JSONObject): Result {
        // Only the "/api/" prefix is checked here, not the fuller rules of isAllowedApiPath.
        val p = path.trim()
        if (!p.startsWith("/api/")) {
            return Result(false, code = "BAD_REQUEST", message = "请求路径不合法")
        }
        return postAsUser(p, body)
    }

    /** 支付相关：必须用当前用户令牌，不回退设置中的令牌。 */
    fun paymentConfig(): Result = getAsUser(PaymentApiPaths.config())

    /**
     * packageId is trimmed, and method is trimmed and lowercased. Example: " Alipay " is sent as
     * "alipay", and a blank method leaves the field out.
     */
    fun createPaymentOrder(packageId: String, method: String): Result {
        val body = JSONObject().put("packageId", packageId.trim())
        if (method.isNotBlank()) body.put("method", method.trim().lowercase())
        return postAsUser(PaymentApiPaths.createOrder(), body)
    }

    /** 查询支付订单状态。 */
    fun queryPaymentOrder(orderId: String): Result {
        // Example: "  " trims to empty and returns BAD_REQUEST without any network call.
        val id = orderId.trim()
        if (id.isEmpty()) {
            return Result(false, code = "BAD_REQUEST", message = "缺少订单号")
        }
        return getAsUser(PaymentApiPaths.order(id))
    }

    /**
     * The parameters go to PaymentApiPaths unchanged; unlike adminListUsers, nothing is clamped
     * here.
     */
    fun adminPaymentOrders(status: String, offset: Int, limit: Int, query: String): Result =
        getAsUser(PaymentApiPaths.adminOrders(status, offset, limit, query))

    fun adminPaymentOrderDetail(orderNo: String): Result {
        // The order number is trimmed, and an empty one is rejected locally.
        val no = orderNo.trim()
        if (no.isEmpty()) {
            return Result(false, code = "BAD_REQUEST", message = "缺少订单号")
        }
        return getAsUser(PaymentApiPaths.adminOrderDetail(no))
    }

    /**
     * limit is passed through as given.
     */
    fun adminPaymentAnomalies(limit: Int): Result =
        getAsUser(PaymentApiPaths.adminAnomalies(limit))

    /**
     * 购买跳转链接（`GET /api/settings/purchase-url`）。
     */
    fun purchaseUrl(): Result = get("/api/settings/purchase-url")

    /**
     * 后台设置购买跳转链接（`PUT /api/admin/purchase-url`），请求体 `{ "url": "..." }`。
     */
    fun adminSetPurchaseUrl(url: String): Result {
        // Sent with put, which uses the fallback token.
        val body = JSONObject().put("url", url)
        return put("/api/admin/purchase-url", body)
    }

    /**
     * 后台批量生成兑换码（`POST /api/admin/codes`）。
     * 请求体 `{ "minutes": Int, "count": Int, "note": String }`。
     */
    fun adminGenerateCodes(minutes: Int, count: Int, note: String): Result {
        // minutes, count and note are forwarded without validation.
        val body = JSONObject()
            .put("minutes", minutes)
            .put("count", count)
            .put("note", note)
        return post("/api/admin/codes", body)
    }

    /**
     * 后台用户管理：列出用户（`GET /api/admin/users?offset&limit&q&sort`）。
     * offset 不小于 0，limit 限制在 1..100；sort 仅接受 recent/used/paid/created。
     */
    fun adminListUsers(offset: Int, limit: Int, query: String, sort: String = ""): Result {
        // Example: offset -5, limit 500, query " bob ", sort "Paid" gives
        // "/api/admin/users?offset=0&limit=100&q=" plus the encoded "bob", then "&sort=paid".
        val off = offset.coerceAtLeast(0)
        val lim = limit.coerceIn(1, 100)
        val path = buildString {
            append("/api/admin/users")
            append("?offset=").append(off)
            append("&limit=").append(lim)
            if (query.isNotBlank()) append("&q=").append(ServerUrls.encode(query.trim()))
            val s = sort.trim().lowercase()
            // A sort value outside the four accepted ones is dropped, not sent, so the server's
            // default order applies.
            if (s in setOf("recent", "used", "paid", "created")) append("&sort=").append(s)
        }
        return get(path)
    }

    /** POST：优先用户令牌，回退设置中的令牌（见 [authToken]）。 */
    private fun post(path: String, body: JSONObject): Result = post(path, body, authToken())

    /**
     * Overload for callers that must choose the token themselves, such as postAsUser and revoke.
     */
    private fun post(path: String, body: JSONObject, explicitToken: String): Result =
        postOn(http, path, body, explicitToken)

    /** 实际发送 POST；[client] 决定超时（普通用 [http]，图片翻译用 [imageHttp] 长超时）。 */
    private fun postOn(client: OkHttpClient, path: String, body: JSONObject, explicitToken: String): Result {
        // Same check order as getWithToken; the token is not re-read here, only tested for blank.
        val base = baseUrl()
        if (base.isBlank()) {
            return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "服务器地址未配置")
        }
        if (explicitToken.isBlank()) {
            return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "访问令牌未配置")
        }
        val url = ServerUrls.httpUrl(base, path)
            ?: return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "服务器地址无效：$base")
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer " + explicitToken)
            .header("Content-Type", "application/json; charset=utf-8")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        // The client passed in sets the timeouts; execute otherwise defaults to http.
        return execute(req, client)
    }

    /**
     * 撤销会话：以 [token] 为 Bearer 调用 `POST /api/auth/logout`。
     *
     * 传空串直接返回成功，不发请求。
     */
    fun revoke(token: String): Result {
        // Lets callers pass a possibly empty old token without guarding it; nothing is sent.
        if (token.isBlank()) return Result(ok = true)
        val body = JSONObject()
        // The given token becomes the Bearer even if it differs from the stored user token, and
        // the body is an empty JSON object.
        return post("/api/auth/logout", body, token)
    }

    /**
     * Mirrors postOn but always uses authToken and the default client.
     */
    private fun put(path: String, body: JSONObject): Result {
        val base = baseUrl()
        if (base.isBlank()) {
            return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "服务器地址未配置")
        }
        val token = authToken()
        if (token.isBlank()) {
            return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "访问令牌未配置")
        }
        val url = ServerUrls.httpUrl(base, path)
            ?: return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "服务器地址无效：$base")
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer " + token)
            .header("Content-Type", "application/json; charset=utf-8")
            .header("Accept", "application/json")
            .put(body.toString().toRequestBody(jsonMedia))
            .build()
        return execute(req)
    }

    /** 通用代理：GET/POST/PATCH/DELETE 任意 `/api/...`，JSON body。 */
    fun requestAsUser(method: String, pathAndQuery: String, body: JSONObject?): Result {
        // The method is case-insensitive, and only these four verbs are accepted; PUT requests are
        // rejected here.
        val m = method.trim().uppercase()
        if (m !in setOf("GET", "POST", "PATCH", "DELETE")) {
            return Result(false, code = "BAD_REQUEST", message = "不支持的请求方法")
        }
        val path = pathAndQuery.trim()
        // The trimmed path must pass isAllowedApiPath before the base URL or token is consulted.
        if (!isAllowedApiPath(path)) {
            return Result(false, code = "BAD_REQUEST", message = "请求路径不合法")
        }
        val base = baseUrl()
        if (base.isBlank()) {
            return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "服务器地址未配置")
        }
        val token = authToken()
        if (token.isBlank()) {
            return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "访问令牌未配置")
        }
        val url = ServerUrls.httpUrl(base, path)
            ?: return Result(false, code = "CLOUD_NOT_CONFIGURED", message = "服务器地址无效：$base")
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer " + token)
            .header("Accept", "application/json")
            .apply {
                // A null body is sent as "{}" for POST, PATCH and DELETE; GET never sends a body.
                when (m) {
                    "GET" -> get()
                    "POST" -> post((body ?: JSONObject()).toString().toRequestBody(jsonMedia))
                    "PATCH" -> patch((body ?: JSONObject()).toString().toRequestBody(jsonMedia))
                    "DELETE" -> delete((body ?: JSONObject()).toString().toRequestBody(jsonMedia))
                }
            }
            .build()
        return execute(req)
    }

    /**
     * Accepts paths of 1 to 4096 characters that start with "/api/".
     */
    private fun isAllowedApiPath(path: String): Boolean {
        if (path.isEmpty() || path.length > 4096) return false
        if (!path.startsWith("/api/")) return false
        if (path.startsWith("//")) return false
        // Example: "/api/../admin" fails here, and "/api/a b" fails the space check below.
        if (path.contains("..")) return false
        if (path.contains("\\")) return false
        if (path.contains("\n") || path.contains("\r")) return false
        if (path.any { it == ' ' }) return false
        return true
    }

    /**
     * Sends the call synchronously, so the calling thread blocks until a response, timeout or
     * failure.
     */
    private fun execute(req: Request, client: OkHttpClient = http): Result {
        // Declared outside try so that finally can close the response on every path.
        var resp: Response? = null
        return try {
            resp = client.newCall(req).execute()
            val code = resp.code
            // A failure while reading an error body becomes an empty string, so the status-code
            // handling below still runs; on a success it is a network failure like any other.
            val raw = try { resp.body?.string() ?: "" } catch (e: Exception) { if (resp.isSuccessful) throw e; "" }
            // For a non-2xx status, parseError picks the code and message, and the body is never
            // parsed as a success.
            if (!resp.isSuccessful) {
                val (errCode, errMsg) = parseError(raw, code)
                return Result(ok = false, code = errCode, message = errMsg, httpStatus = code)
            }
            // An empty or non-object 2xx body, such as "" or "[]", becomes BAD_RESPONSE along with
            // the status.
            val body = try { JSONObject(raw) } catch (_: Exception) {
                return Result(false, code = "BAD_RESPONSE", message = "服务器返回内容无法解析", httpStatus = code)
            }
            // 服务端成功约定 { ok:true, ... }；ok=false 时取其 error.code/message
            if (!body.optBoolean("ok", true)) {
                // A body with no "ok" field counts as success because the default is true.
                val err = body.optJSONObject("error")
                // If "error" is missing or has blank fields, the result falls back to UNKNOWN and
                // 请求失败.
                val c = err?.optString("code").orEmpty().ifBlank { "UNKNOWN" }
                val m = err?.optString("message").orEmpty().ifBlank { "请求失败" }
                Result(false, code = c, message = m, httpStatus = code)
            } else {
                Result(true, body, httpStatus = code)
            }
        } catch (_: SocketTimeoutException) {
            // This catch sits before IOException because SocketTimeoutException is a subclass of
            // it; otherwise timeouts would report NETWORK_ERROR.
            Result(false, code = "TIMEOUT", message = "网络请求超时，请稍后重试")
        } catch (e: IOException) {
            Result(false, code = "NETWORK_ERROR", message = "网络连接失败：" + (e.message ?: e.javaClass.simpleName))
        } catch (e: Throwable) {
            // Only the class name is logged; the message goes into the Result.
            FLog.w("账户请求异常: ${e.javaClass.simpleName}")
            Result(false, code = "INTERNAL", message = "请求失败：" + (e.message ?: e.javaClass.simpleName))
        } finally {
            // resp is null when execute threw, and an error while closing is ignored so it cannot
            // replace the Result.
            runCatching { resp?.close() }
        }
    }

    /**
     * A code from the server's error object wins, and the status code is used only when that code
     * is blank. Example: 429 with an HTML body gives RATE_LIMITED and 操作过于频繁; 404 gives HTTP_404
     * and 请求失败（HTTP 404）.
     */
    private fun parseError(raw: String, httpCode: Int): Pair<String, String> {
        var code = ""
        var msg = ""
        try {
            val err = JSONObject(raw).optJSONObject("error")
            code = err?.optString("code").orEmpty()
            msg = err?.optString("message").orEmpty()
        } catch (_: Throwable) { /* 非 JSON 错误体 */ }
        if (code.isBlank()) {
            code = when {
                httpCode == 401 || httpCode == 403 -> "UNAUTHORIZED"
                httpCode == 429 -> "RATE_LIMITED"
                httpCode == 400 -> "BAD_REQUEST"
                httpCode in 500..599 -> "SERVER_ERROR"
                else -> "HTTP_" + httpCode
            }
        }
        // The fallback message follows the final code, so a server code "UNAUTHORIZED" with no
        // message still gets the re-login text.
        if (msg.isBlank()) {
            msg = when (code) {
                "UNAUTHORIZED" -> "登录已失效，请重新登录"
                "RATE_LIMITED" -> "操作过于频繁，请稍后重试"
                else -> "请求失败（HTTP $httpCode）"
            }
        }
        return code to msg
    }

    /**
     * httpStatus stays 0, which separates this local result from a server 401.
     */
    private fun unauthorizedResult(): Result =
        Result(false, code = "UNAUTHORIZED", message = "请先登录后使用")

    companion object {
        // Key within the fanyi_account preferences file.
        private const val KEY_EMAIL = "email"
    }
}
