/*
 * Builds relative payment API paths. Ids and filter text are trimmed and passed through
 * ServerUrls.encode, and paging numbers are clamped before the admin query strings are assembled.
 */
package com.altetix.translator.bridge

import com.altetix.translator.engine.cloud.ServerUrls

/** Payment API paths; the admin listing paths take query strings built below. */
object PaymentApiPaths {
    const val CONFIG = "/api/payment/config"
    const val CREATE_ORDER = "/api/payment/orders"

    fun config(): String = CONFIG

    fun createOrder(): String = CREATE_ORDER

    fun order(orderId: String): String =
        "/api/payment/orders/${ServerUrls.encode(orderId.trim())}"

    fun adminOrders(
        status: String,
        offset: Int,
        limit: Int,
        query: String,
    ): String {
        // Offset comes first, so the later optional parameters can always start with an ampersand.
        val sb = StringBuilder("/api/admin/payment/orders?offset=")
        sb.append(offset.coerceAtLeast(0))
        // For example, status "paid", offset -5, limit 500 and a blank query give
        // "?offset=0&limit=100&status=paid". A blank status or query leaves that parameter out.
        sb.append("&limit=").append(limit.coerceIn(1, 100))
        val st = status.trim()
        if (st.isNotEmpty()) {
            sb.append("&status=").append(ServerUrls.encode(st))
        }
        val q = query.trim()
        if (q.isNotEmpty()) {
            sb.append("&q=").append(ServerUrls.encode(q))
        }
        return sb.toString()
    }

    fun adminOrderDetail(orderNo: String): String =
        "/api/admin/payment/orders/${ServerUrls.encode(orderNo.trim())}"

    /**
     * Anomaly listings allow a larger cap of 200, and a limit of 0 becomes 1.
     */
    fun adminAnomalies(limit: Int): String =
        "/api/admin/payment/anomalies?limit=${limit.coerceIn(1, 200)}"

    const val ADMIN_ORDERS = "/api/admin/payment/orders"
    const val ADMIN_ANOMALIES = "/api/admin/payment/anomalies"
}
