/*
 * Stores one line's JSON form, produced by Line.toJson when the block runs, under "line".
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line
import org.json.JSONObject

/** 推送单行数据：j.put("line", line.toJson())。 */
internal class StopLinePushBlock(private val line: Line) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) { j.put("line", line.toJson()) }
}
