package com.altetix.translator.bridge

import android.webkit.JavascriptInterface
import com.altetix.translator.util.FLog
import com.altetix.translator.util.JsonUtil
import java.util.concurrent.ExecutorService
import org.json.JSONObject

class FanyiNativeBridge(
    private val io: ExecutorService
) {

    // Background job behind adminListUsers: loads the user list and reports it to the page.
    private fun adminListUsersJob(
        bridge: FanyiNativeBridge,
        offset: Int,
        limit: Int,
        query: String,
        sort: String,
        requestId: String
    ) {
        // This runs on the io executor, so it may block. The page learns the outcome only through
        // the event.
        val result = bridge.accountApi.adminListUsers(offset, limit, query, sort)
        // A failed result is still pushed below, so the page always gets one reply per successful
        // submission, with ok=false and the code.
        if (!result.ok) FLog.w("用户列表失败: ${result.code} ${result.message}")
        EventBus.push("admin_users_result") { payload: JSONObject ->
            payload.put("requestId", requestId)
            payload.put("ok", result.ok)
            payload.put("code", result.code)
            payload.put("message", result.message)
        }
    }

    @JavascriptInterface
    fun adminSetPurchaseUrl(json: String): String {
        return try {
            val o = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val url = JsonUtil.str(o, "url", "").trim()
            if (url.isNotEmpty() && !url.lowercase().startsWith("http://") && !url.lowercase().startsWith("https://")) {
                return JsonUtil.error("VALIDATION_ERROR", "购买网址必须是 http/https 链接")
            }
            // Here the url is validated before the login check, so a bad url is reported even when
            // no token is held. The other methods check the token first.
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            // The default id is built from the current millisecond, so two calls in the same
            // millisecond without their own requestId get the same id and their replies cannot be
            // told apart.
            val requestId = JsonUtil.str(o, "requestId", "seturl-${System.currentTimeMillis()}")
            // The call returns "pending" at once and the result arrives later as an event carrying
            // the same requestId, so the page must match replies by requestId rather than by call
            // order.
            io.execute {
                val result = accountApi.adminSetPurchaseUrl(url)
                if (!result.ok) FLog.w("设置购买网址失败: ${result.code} ${result.message}")
                EventBus.push("admin_set_url_result") { payload: JSONObject ->
                    payload.put("requestId", requestId)
                    payload.put("ok", result.ok)
                    payload.put("code", result.code)
                    payload.put("message", result.message)
                }
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 adminSetPurchaseUrl 异常: ${e.javaClass.simpleName}")
            // The exception message is returned to the page as text, so whatever it contains
            // becomes visible there.
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun paymentConfig(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后充值")
            }
            // Missing or malformed JSON is treated as an empty object, so every field falls back
            // to its default instead of failing with BAD_REQUEST.
            val o = JsonUtil.parse(json) ?: JSONObject()
            val requestId = JsonUtil.str(o, "requestId", "paycfg-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.paymentConfig()
                if (!result.ok) FLog.w("支付配置失败: ${result.code} ${result.message}")
                EventBus.push("payment_config_result") { payload: JSONObject ->
                    payload.put("requestId", requestId)
                    payload.put("ok", result.ok)
                    payload.put("code", result.code)
                    payload.put("message", result.message)
                }
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 paymentConfig 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun createPaymentOrder(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后充值")
            }
            val o = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val pkg = JsonUtil.str(o, "packageId", "").trim()
            if (pkg.isEmpty()) return JsonUtil.error("BAD_REQUEST", "请选择充值套餐")
            // Package ids longer than 64 characters are refused before any network call.
            if (pkg.length > 64) return JsonUtil.error("BAD_REQUEST", "充值套餐参数无效")
            // A missing or blank method falls back to "alipay". Any other value is lowercased and
            // passed on unchecked.
            val method = JsonUtil.str(o, "method", "alipay").trim().lowercase()
                .ifEmpty { "alipay" }
            val requestId = JsonUtil.str(o, "requestId", "payorder-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.createPaymentOrder(pkg, method)
                if (!result.ok) FLog.w("创建支付订单失败: ${result.code} ${result.message}")
                EventBus.push("payment_order_result") { payload: JSONObject ->
                    payload.put("requestId", requestId)
                    payload.put("ok", result.ok)
                    payload.put("code", result.code)
                    payload.put("message", result.message)
                }
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 createPaymentOrder 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun queryPaymentOrder(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后充值")
            }
            val o = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val orderId = JsonUtil.str(o, "orderId", "").trim()
            if (orderId.isEmpty()) return JsonUtil.error("BAD_REQUEST", "缺少订单号")
            // Order ids are capped at 128 characters after trimming.
            if (orderId.length > 128) return JsonUtil.error("BAD_REQUEST", "订单号无效")
            val requestId = JsonUtil.str(o, "requestId", "payq-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.queryPaymentOrder(orderId)
                if (!result.ok) FLog.w("查询支付订单失败: ${result.code} ${result.message}")
                EventBus.push("payment_order_status_result") { payload: JSONObject ->
                    payload.put("requestId", requestId)
                    payload.put("ok", result.ok)
                    payload.put("code", result.code)
                    payload.put("message", result.message)
                }
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 queryPaymentOrder 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun adminPaymentOrders(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val o = JsonUtil.parse(json) ?: JSONObject()
            // An empty status is passed through, so its meaning is left to adminPaymentOrders.
            val status = JsonUtil.str(o, "status", "").trim().lowercase()
            // A negative offset becomes 0.
            val offset = JsonUtil.int_(o, "offset", 0).coerceAtLeast(0)
            // The limit is clamped to 1..100: a requested 0 becomes 1, 500 becomes 100, and a
            // missing value gives 50.
            val limit = JsonUtil.int_(o, "limit", 50).coerceIn(1, 100)
            val query = JsonUtil.str(o, "q", "").trim()
            val requestId = JsonUtil.str(o, "requestId", "adm-payorders-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.adminPaymentOrders(status, offset, limit, query)
                if (!result.ok) FLog.w("管理员支付订单列表失败: ${result.code} ${result.message}")
                EventBus.push("admin_payment_orders_result") { payload: JSONObject ->
                    payload.put("requestId", requestId)
                    payload.put("ok", result.ok)
                    payload.put("code", result.code)
                    payload.put("message", result.message)
                }
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 adminPaymentOrders 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun adminPaymentOrderDetail(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val o = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val orderNo = JsonUtil.str(o, "orderNo", "").trim()
            if (orderNo.isEmpty()) return JsonUtil.error("BAD_REQUEST", "缺少订单号")
            // Same 128-character cap as queryPaymentOrder, applied to orderNo.
            if (orderNo.length > 128) return JsonUtil.error("BAD_REQUEST", "订单号无效")
            val requestId =
                JsonUtil.str(o, "requestId", "adm-payorder-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.adminPaymentOrderDetail(orderNo)
                if (!result.ok) FLog.w("管理员支付订单详情失败: ${result.code} ${result.message}")
                EventBus.push("admin_payment_order_detail_result") { payload: JSONObject ->
                    payload.put("requestId", requestId)
                    payload.put("ok", result.ok)
                    payload.put("code", result.code)
                    payload.put("message", result.message)
                }
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 adminPaymentOrderDetail 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun adminPaymentAnomalies(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val o = JsonUtil.parse(json) ?: JSONObject()
            // This list allows up to 200 rows, unlike the 100 cap on payment orders. For example,
            // 300 becomes 200.
            val limit = JsonUtil.int_(o, "limit", 50).coerceIn(1, 200)
            val requestId = JsonUtil.str(o, "requestId", "adm-payanom-${System.currentTimeMillis()}")
            // The bridge is passed explicitly because the job is a separate method taking it as a
            // parameter.
            io.execute { adminPaymentAnomaliesJob(this, limit, requestId) }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 adminPaymentAnomalies 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }
}
