/*
 * Copies a server test result into a push, writing its version as health.
 */
package com.altetix.translator.bridge

import com.altetix.translator.engine.ServerTestResult

import org.json.JSONObject

internal class TestServerPush(
    private val result: ServerTestResult,
    private val started: Long,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("ok", result.ok)
        // A latency of 0 or less falls back to time since started: started 1000, now 1400 gives
        // 400.
        json.put("latencyMs", if (result.latencyMs > 0) result.latencyMs else System.currentTimeMillis() - started)
        json.put("health", result.version)
        json.put("asrProvider", result.asrProvider)
        json.put("mtModel", result.mtModel)
        json.put("message", result.message)
    }
}
