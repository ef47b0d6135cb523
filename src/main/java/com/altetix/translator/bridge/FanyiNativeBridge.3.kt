package com.altetix.translator.bridge

import android.webkit.JavascriptInterface
import com.altetix.translator.engine.EngineModule
import com.altetix.translator.session.SessionController
import com.altetix.translator.settings.SettingsRepository
import com.altetix.translator.util.FLog
import com.altetix.translator.util.JsonUtil
import java.util.concurrent.ExecutorService
import org.json.JSONObject

class FanyiNativeBridge(
    private val io: ExecutorService,
) {

    /** 测试服务器连通性（异步；结果通过事件回推）。 */
    @JavascriptInterface
    fun testServer(json: String): String = bridge("testServer") {
        // token 为掩码或为空时沿用已保存值
        val obj = JsonUtil.parse(json) ?: JSONObject()
        val settings = getSettingsRepo().current()
        val baseUrl = JsonUtil.str(obj, "baseUrl", settings.serverBaseUrl)
        var token = JsonUtil.str(obj, "token", settings.token)
        // A masked or blank token from the page means "unchanged", so the saved token is used
        // instead. Otherwise the mask text itself would be sent to the server.
        if (SettingsRepository.isMaskedToken(token) || token.isBlank()) token = settings.token
        if (baseUrl.isBlank()) return@bridge JsonUtil.error("BAD_REQUEST", "服务器地址为空")
        // The probe runs on the io executor, so this call does not wait for the network. The page
        // gets "pending" at once and the outcome arrives later as a server_test_result event.
        io.execute {
            // startedAt is taken before the probe and sent in both events, so the page can match a
            // result to the request that started it.
            val startedAt = System.currentTimeMillis()
            try {
                val result = EngineModule.testServer(baseUrl, token)
                EventBus.push("server_test_result") {
                    put("ok", true)
                    put("serverUrl", result.serverUrl)
                    put("latencyMs", result.latencyMs)
                    // A negative latencyMs means no latency was measured, even when the test
                    // succeeded.
                    put("latencyMeasured", result.latencyMs >= 0)
                    put("startedAt", startedAt)
                    put("error", "")
                }
            } catch (t: Throwable) {
                // Only the exception type is logged here; the message goes to the page in the
                // event's error field.
                FLog.w("testServer 失败: ${t.javaClass.simpleName}")
                EventBus.push("server_test_result") {
                    put("ok", false)
                    put("serverUrl", "")
                    put("latencyMs", -1)
                    put("latencyMeasured", false)
                    put("startedAt", startedAt)
                    put("error", t.message ?: t.javaClass.simpleName)
                }
            }
        }
        JsonUtil.ok("pending" to true)
    }

    /** 设置当前会话的概要（JSONObject：summary） */
    @JavascriptInterface
    fun setSessionSummary(json: String): String = bridge("setSessionSummary") {
        val obj = JsonUtil.parse(json)
            ?: return@bridge JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val summary = JsonUtil.str(obj, "summary", "")
        SessionController.setSessionSummary(summary).toString()
    }

    /** 历史：更新概要（JSONObject：id、summary） */
    @JavascriptInterface
    fun historySetSummary(json: String): String = bridge("historySetSummary") {
        val obj = JsonUtil.parse(json)
            ?: return@bridge JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val id = JsonUtil.long_(obj, "id", -1L)
        val summary = JsonUtil.str(obj, "summary", "")
        // The -1 default makes a missing or non-numeric id fail this check. Only ids of 1 or more
        // are valid.
        if (id <= 0) return@bridge JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        val ok = getHistory().updateSummary(id, summary)
        if (!ok) return@bridge JsonUtil.error("NOT_FOUND", "记录不存在")
        JsonUtil.ok("id" to id)
    }

    /** 历史：列出摘要（JSONObject：query，可选） */
    @JavascriptInterface
    fun historyList(json: String): String = bridge("historyList") {
        // A non-JSON argument is not rejected here. The query lookup runs on whatever parse
        // returned, with "" as the default.
        val obj = JsonUtil.parse(json)
        val query = JsonUtil.str(obj, "query", "")
        val records = getHistory().list(query)
        val arr = org.json.JSONArray()
        for (r in records) arr.put(r.toJson())
        JsonUtil.ok("records" to arr)
    }

    /** 历史：获取详情（JSONObject：id） */
    @JavascriptInterface
    fun historyGet(json: String): String = bridge("historyGet") {
        // Unlike the handlers that require valid JSON, a parse failure here is not reported on its
        // own. It ends up as the missing-id error through the -1 default.
        val obj = JsonUtil.parse(json)
        val id = JsonUtil.long_(obj, "id", -1L)
        if (id <= 0) return@bridge JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        val detail = getHistory().get(id)
            ?: return@bridge JsonUtil.error("NOT_FOUND", "记录不存在")
        val (record, lines) = detail
        val linesArr = org.json.JSONArray()
        for (line in lines) linesArr.put(line.toJson())
        val recordJson = record.toJson().apply {
            // 把可能存在的本地音频路径暴露给前端
            put("audioPath", record.audioPath ?: "")
        }
        // audioPath appears both inside record and at the top level. It is "" when the record has
        // no local audio.
        JsonUtil.ok(
            "record" to recordJson,
            "lines" to linesArr,
            "audioPath" to (record.audioPath ?: ""),
        )
    }

    /** 历史：重命名（JSONObject：id、title） */
    @JavascriptInterface
    fun historyRename(json: String): String = bridge("historyRename") {
        val obj = JsonUtil.parse(json)
            ?: return@bridge JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val id = JsonUtil.long_(obj, "id", -1L)
        // The title is trimmed before the blank check, so a title of only spaces is rejected and
        // stored titles carry no edge whitespace.
        val title = JsonUtil.str(obj, "title", "").trim()
        if (id <= 0) return@bridge JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        if (title.isBlank()) return@bridge JsonUtil.error("BAD_REQUEST", "标题不能为空")
        val ok = getHistory().rename(id, title)
        if (!ok) return@bridge JsonUtil.error("NOT_FOUND", "记录不存在")
        JsonUtil.ok("id" to id, "title" to title)
    }

    /** 历史：写入 AI 回写结果（title/summary/aiJson/aiStatus） */
    @JavascriptInterface
    fun historySetAi(json: String): String = bridge("historySetAi") {
        val obj = JsonUtil.parse(json)
            ?: return@bridge JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val id = JsonUtil.long_(obj, "id", -1L)
        if (id <= 0) return@bridge JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        // has() separates an absent key (null, leave the field unchanged) from a key that is
        // present (its value, possibly empty, is written).
        val title = if (obj.has("title")) obj.optString("title", "") else null
        val summary = if (obj.has("summary")) obj.optString("summary", "") else null
        // aiJson may come as a nested object, which is serialized, or as a string, which is passed
        // through as is.
        val aiJson = if (!obj.has("aiJson")) null else {
            val v = obj.optJSONObject("aiJson")
            if (v != null) v.toString() else obj.optString("aiJson", "")
        }
        // A blank aiStatus is treated like an absent one, so an empty status never replaces the
        // stored one.
        val aiStatus = if (obj.has("aiStatus")) obj.optString("aiStatus", "").takeIf { it.isNotBlank() } else null
        val ok = getHistory().updateAi(id, title = title, summary = summary, aiJson = aiJson, aiStatus = aiStatus)
        if (!ok) return@bridge JsonUtil.error("NOT_FOUND", "记录不存在")
        JsonUtil.ok("id" to id)
    }

    /** 历史：移动到文件夹（id、folder；folder 不能为空） */
    @JavascriptInterface
    fun historySetFolder(json: String): String = bridge("historySetFolder") {
        val obj = JsonUtil.parse(json)
            ?: return@bridge JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val id = JsonUtil.long_(obj, "id", -1L)
        if (id <= 0) return@bridge JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        val folder = JsonUtil.str(obj, "folder", "").trim()
        if (folder.isEmpty()) return@bridge JsonUtil.error("BAD_REQUEST", "文件夹不能为空")
        // The 40-character limit applies after trim(), and the trimmed name is what gets stored
        // and echoed back.
        if (folder.length > 40) return@bridge JsonUtil.error("BAD_REQUEST", "文件夹名称过长")
        val ok = getHistory().setFolder(id, folder)
        if (!ok) return@bridge JsonUtil.error("NOT_FOUND", "记录不存在")
        JsonUtil.ok("id" to id, "folder" to folder)
    }

    /** 历史：删除（JSONObject：id） */
    @JavascriptInterface
    fun historyDelete(json: String): String = bridge("historyDelete") {
        val obj = JsonUtil.parse(json)
        val id = JsonUtil.long_(obj, "id", -1L)
        if (id <= 0) return@bridge JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        val ok = getHistory().delete(id)
        if (!ok) return@bridge JsonUtil.error("NOT_FOUND", "记录不存在")
        JsonUtil.ok("id" to id)
    }

    /** 历史：清空 */
    @JavascriptInterface
    fun historyClear(): String = bridge("historyClear") {
        val removed = getHistory().clearAll()
        // The value returned by clearAll() is reported to the page as removedAudio.
        JsonUtil.ok("removedAudio" to removed)
    }

    /** 历史：导出本地文件（JSONObject：id、format=txt|srt）返回本地路径 */
    @JavascriptInterface
    fun historyExport(json: String): String = bridge("historyExport") {
        val obj = JsonUtil.parse(json)
            ?: return@bridge JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val id = JsonUtil.long_(obj, "id", -1L)
        // The format is lowercased, so "SRT" is accepted. When the key is missing, txt is used.
        val format = JsonUtil.str(obj, "format", "txt").lowercase()
        if (id <= 0) return@bridge JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        val path = when (format) {
            "srt" -> getHistory().exportSrt(id)
            "txt" -> getHistory().exportTxt(id)
            else -> return@bridge JsonUtil.error("BAD_REQUEST", "不支持的导出格式：$format")
        }
        // A null path covers both a missing record and a failed export, so both are reported as
        // NOT_FOUND.
        if (path == null) return@bridge JsonUtil.error("NOT_FOUND", "记录不存在或导出失败")
        JsonUtil.ok("path" to path, "format" to format)
    }

}
