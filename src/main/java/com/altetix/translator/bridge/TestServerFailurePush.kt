/*
 * Fills a failed server-test push: ok false, blank server fields, and time elapsed since started.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

/** Exception branch of TestServerPush — same `ok/latencyMs/health/asrProvider/mtModel/message` shape. */
internal class TestServerFailurePush(private val started: Long, private val t: Throwable) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("ok", false)
        // E.g. started 1000, now 1350 gives latencyMs 350.
        json.put("latencyMs", System.currentTimeMillis() - started)
        json.put("health", "")
        json.put("asrProvider", "")
        json.put("mtModel", "")
        // Without a message, the exception's simple class name follows the prefix.
        json.put("message", "连接失败：" + (t.message ?: t.javaClass.simpleName))
    }
}
