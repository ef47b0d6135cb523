package com.altetix.translator.session

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * SaveStatsBlock：推送会话保存结果——记录 id、行数、时长，recordId > 0 视为已保存。
 */
internal class SaveStatsBlock(
    private val recordId: Ref.LongRef,
    private val savedLines: Ref.IntRef,
    private val durationMs: Long
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        j.put("recordId", recordId.element)
        j.put("lines", savedLines.element)
        j.put("durationMs", durationMs)
        // A recordId of zero or less is reported as not saved, while still sending the raw id and
        // line count.
        j.put("saved", recordId.element > 0)
    }
}
