/*
 * Puts the line's JSON form, produced by Line.toJson when the block runs, under the "line" key.
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line
import org.json.JSONObject

/** 翻译错误时推送整行数据：j.put("line", line.toJson())。 */
internal class PushTranslationErrorLineBlock(private val line: Line) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) { j.put("line", line.toJson()) }
}
