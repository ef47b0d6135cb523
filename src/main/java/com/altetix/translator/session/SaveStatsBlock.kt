/*
 * Writes the values given at construction. "saved" is derived from recordId, so 0 or -1 gives
 * saved=false, while 42 gives true.
 */
package com.altetix.translator.session

import org.json.JSONObject

/**
 * SaveStatsBlock：推送会话保存结果——记录 id、行数、时长，recordId > 0 视为已保存。
 */
internal class SaveStatsBlock(
    private val recordId: Long,
    private val savedLines: Int,
    private val durationMs: Long
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        j.put("recordId", recordId)
        j.put("lines", savedLines)
        j.put("durationMs", durationMs)
        j.put("saved", recordId > 0)
    }
}
