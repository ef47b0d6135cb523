package com.altetix.translator.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * 历史库：records（会话/文字翻译记录，带所有者）+ record_lines（字幕行，按 record_id + seq）。
 * 除 [listPendingAiRecords] 外，每条查询都限定在 [ownerProvider] 当前给出的所有者内。
 */
class HistoryDb(
    context: Context,
    private val ownerProvider: () -> String,
    name: String
) : SQLiteOpenHelper(context.applicationContext, name, null, VERSION) {

    /** 跨所有者使用（AI 纪要补生成扫描），与仓库同一个库文件。 */
    constructor(context: Context) : this(context, { HistoryOwner.current(context) }, DB_NAME)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE records (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                owner TEXT NOT NULL,
                title TEXT NOT NULL DEFAULT '',
                type TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL,
                duration_ms INTEGER NOT NULL DEFAULT 0,
                audio_path TEXT,
                source_lang TEXT NOT NULL DEFAULT '',
                target_lang TEXT NOT NULL DEFAULT '',
                mode TEXT NOT NULL DEFAULT '',
                summary TEXT NOT NULL DEFAULT '',
                ai_json TEXT NOT NULL DEFAULT '',
                ai_status TEXT NOT NULL DEFAULT '',
                title_manual INTEGER NOT NULL DEFAULT 0,
                folder TEXT NOT NULL DEFAULT '未分类'
            )"""
        )
        db.execSQL("CREATE INDEX idx_records_owner ON records(owner, created_at)")
        db.execSQL(
            """CREATE TABLE record_lines (
                record_id INTEGER NOT NULL,
                seq INTEGER NOT NULL,
                line_id TEXT NOT NULL,
                origin TEXT NOT NULL DEFAULT '',
                translated TEXT,
                status TEXT NOT NULL DEFAULT '',
                source_lang TEXT NOT NULL DEFAULT '',
                target_lang TEXT NOT NULL DEFAULT '',
                start_ms INTEGER NOT NULL DEFAULT 0,
                end_ms INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL DEFAULT 0,
                starred INTEGER NOT NULL DEFAULT 0,
                engine TEXT,
                side TEXT NOT NULL DEFAULT '',
                speaker INTEGER,
                speaker_label TEXT NOT NULL DEFAULT ''
            )"""
        )
        db.execSQL("CREATE INDEX idx_lines_record ON record_lines(record_id, seq)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private val owner: String get() = ownerProvider()

    private fun Cursor.str(col: String): String = getString(getColumnIndexOrThrow(col)) ?: ""
    private fun Cursor.strOrNull(col: String): String? = getString(getColumnIndexOrThrow(col))
    private fun Cursor.long(col: String): Long = getLong(getColumnIndexOrThrow(col))

    fun listRecords(query: String?): List<RecordSummary> {
        val args = arrayListOf(owner)
        var where = "r.owner = ?"
        val q = query?.trim().orEmpty()
        if (q.isNotEmpty()) {
            val like = "%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
            where += " AND (r.title LIKE ? ESCAPE '\\' OR r.summary LIKE ? ESCAPE '\\' OR EXISTS (" +
                "SELECT 1 FROM record_lines l WHERE l.record_id = r.id AND " +
                "(l.origin LIKE ? ESCAPE '\\' OR l.translated LIKE ? ESCAPE '\\')))"
            repeat(4) { args.add(like) }
        }
        val sql = "SELECT r.*, (SELECT l.origin FROM record_lines l WHERE l.record_id = r.id " +
            "AND TRIM(l.origin) <> '' ORDER BY l.seq LIMIT 1) AS preview " +
            "FROM records r WHERE $where ORDER BY r.created_at DESC, r.id DESC"
        return readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val audio = c.strOrNull("audio_path")
                    val aiJson = c.str("ai_json")
                    val aiStatus = c.str("ai_status")
                    add(
                        RecordSummary(
                            id = c.long("id"),
                            title = c.str("title"),
                            type = c.str("type"),
                            createdAt = c.long("created_at"),
                            durationMs = c.long("duration_ms"),
                            preview = c.str("preview").trim().take(80),
                            hasAudio = !audio.isNullOrEmpty() && File(audio).exists(),
                            summary = c.str("summary"),
                            aiStatus = aiStatus,
                            hasAi = aiJson.isNotBlank() || aiStatus == "done",
                            titleManual = c.long("title_manual") != 0L,
                            folder = c.str("folder"),
                        )
                    )
                }
            }
        }
    }

    fun getRecord(id: Long): Record? =
        readableDatabase.rawQuery("SELECT * FROM records WHERE id = ? AND owner = ?", arrayOf(id.toString(), owner))
            .use { c ->
                if (!c.moveToFirst()) null else Record(
                    id = c.long("id"),
                    title = c.str("title"),
                    type = c.str("type"),
                    createdAt = c.long("created_at"),
                    durationMs = c.long("duration_ms"),
                    audioPath = c.strOrNull("audio_path"),
                    sourceLang = c.str("source_lang"),
                    targetLang = c.str("target_lang"),
                    mode = c.str("mode"),
                    summary = c.str("summary"),
                    aiJson = c.str("ai_json"),
                    aiStatus = c.str("ai_status"),
                    titleManual = c.long("title_manual") != 0L,
                    folder = c.str("folder"),
                )
            }

    fun getLines(id: Long): List<Line> =
        readableDatabase.rawQuery(
            "SELECT l.* FROM record_lines l JOIN records r ON r.id = l.record_id " +
                "WHERE l.record_id = ? AND r.owner = ? ORDER BY l.seq, l.rowid",
            arrayOf(id.toString(), owner)
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val speakerCol = c.getColumnIndexOrThrow("speaker")
                    add(
                        Line(
                            id = c.str("line_id"),
                            seq = c.long("seq").toInt(),
                            origin = c.str("origin"),
                            translated = c.strOrNull("translated"),
                            status = c.str("status"),
                            sourceLang = c.str("source_lang"),
                            targetLang = c.str("target_lang"),
                            startMs = c.long("start_ms"),
                            endMs = c.long("end_ms"),
                            createdAt = c.long("created_at"),
                            starred = c.long("starred") != 0L,
                            engine = c.strOrNull("engine"),
                            side = c.str("side"),
                            speaker = if (c.isNull(speakerCol)) null else c.getInt(speakerCol),
                            speakerLabel = c.str("speaker_label"),
                        )
                    )
                }
            }
        }

    /** 返回新记录 id；失败时为 -1。 */
    fun insertRecord(
        title: String,
        type: String,
        durationMs: Long,
        audioPath: String?,
        sourceLang: String,
        targetLang: String,
        mode: String,
        summary: String = "",
        folder: String = "未分类"
    ): Long {
        val v = ContentValues().apply {
            put("owner", owner)
            put("title", title)
            put("type", type)
            put("created_at", System.currentTimeMillis())
            put("duration_ms", durationMs)
            put("audio_path", audioPath)
            put("source_lang", sourceLang)
            put("target_lang", targetLang)
            put("mode", mode)
            put("summary", summary)
            put("folder", folder)
        }
        return writableDatabase.insert("records", null, v)
    }

    fun insertLines(recordId: Long, lines: List<Line>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (l in lines) {
                val v = ContentValues().apply {
                    put("record_id", recordId)
                    put("seq", l.seq)
                    put("line_id", l.id)
                    put("origin", l.origin)
                    put("translated", l.translated)
                    put("status", l.status)
                    put("source_lang", l.sourceLang)
                    put("target_lang", l.targetLang)
                    put("start_ms", l.startMs)
                    put("end_ms", l.endMs)
                    put("created_at", l.createdAt)
                    put("starred", if (l.starred) 1 else 0)
                    put("engine", l.engine)
                    put("side", l.side)
                    put("speaker", l.speaker)
                    put("speaker_label", l.speakerLabel)
                }
                db.insertOrThrow("record_lines", null, v)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun updateOwned(id: Long, v: ContentValues): Boolean =
        writableDatabase.update("records", v, "id = ? AND owner = ?", arrayOf(id.toString(), owner)) > 0

    /** 手动改名，之后 AI 生成的标题不再覆盖它。 */
    fun renameRecord(id: Long, title: String): Boolean =
        updateOwned(id, ContentValues().apply { put("title", title); put("title_manual", 1) })

    fun updateRecordFolder(id: Long, folder: String): Boolean =
        updateOwned(id, ContentValues().apply { put("folder", folder) })

    fun updateRecordSummary(id: Long, summary: String): Boolean =
        updateOwned(id, ContentValues().apply { put("summary", summary) })

    /** null 的字段保持不变；记录不存在时返回 false。 */
    fun updateRecordAi(id: Long, title: String?, summary: String?, aiJson: String?, aiStatus: String?): Boolean {
        val rec = getRecord(id) ?: return false
        val v = ContentValues()
        if (title != null && !rec.titleManual) v.put("title", title)
        if (summary != null) v.put("summary", summary)
        if (aiJson != null) v.put("ai_json", aiJson)
        if (aiStatus != null) v.put("ai_status", aiStatus)
        return v.size() == 0 || updateOwned(id, v)
    }

    fun updateRecordDuration(id: Long, durationMs: Long, audioPath: String?) {
        updateOwned(id, ContentValues().apply {
            put("duration_ms", durationMs)
            if (audioPath != null) put("audio_path", audioPath)
        })
    }

    /** 删除记录及其字幕行，返回它的音频路径（没有时为 null）。 */
    fun deleteRecord(id: Long): String? {
        val db = writableDatabase
        val args = arrayOf(id.toString(), owner)
        val audio = db.rawQuery("SELECT audio_path FROM records WHERE id = ? AND owner = ?", args).use { c ->
            if (!c.moveToFirst()) return null
            c.getString(0)
        }
        db.beginTransaction()
        try {
            db.delete("record_lines", "record_id = ?", arrayOf(id.toString()))
            db.delete("records", "id = ? AND owner = ?", args)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return audio
    }

    /** 清空当前所有者的全部记录，返回它们的音频路径。 */
    fun clearAll(): Iterable<String> {
        val db = writableDatabase
        val o = arrayOf(owner)
        val paths = db.rawQuery(
            "SELECT audio_path FROM records WHERE owner = ? AND audio_path IS NOT NULL AND audio_path <> ''", o
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        db.beginTransaction()
        try {
            db.delete("record_lines", "record_id IN (SELECT id FROM records WHERE owner = ?)", o)
            db.delete("records", "owner = ?", o)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return paths
    }

    /** 文件夹里带录音的记录。 */
    fun audioForFolder(folder: String): List<FolderAudioCandidate> =
        readableDatabase.rawQuery(
            "SELECT id, title, audio_path FROM records WHERE owner = ? AND folder = ? " +
                "AND audio_path IS NOT NULL AND audio_path <> '' ORDER BY created_at, id",
            arrayOf(owner, folder)
        ).use { c ->
            buildList { while (c.moveToNext()) add(FolderAudioCandidate(c.getLong(0), c.getString(1) ?: "", c.getString(2))) }
        }

    fun setStarred(recordId: Long, seq: Int, starred: Boolean): Boolean =
        writableDatabase.update(
            "record_lines",
            ContentValues().apply { put("starred", if (starred) 1 else 0) },
            "record_id = ? AND seq = ? AND record_id IN (SELECT id FROM records WHERE owner = ?)",
            arrayOf(recordId.toString(), seq.toString(), owner)
        ) > 0

    /** 待生成 AI 纪要的记录（recordId, owner），不分所有者，最早的在前。 */
    fun listPendingAiRecords(limit: Int): List<Pair<Long, String>> =
        readableDatabase.rawQuery(
            "SELECT id, owner FROM records WHERE ai_status = ? ORDER BY created_at, id LIMIT ?",
            arrayOf(STATUS_PENDING, limit.toString())
        ).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) } }

    companion object {
        const val DB_NAME = "fanyi_history.db"
        private const val VERSION = 1
        /** Same value as AiNotesWorker.STATUS_PENDING (data/ does not depend on session/). */
        private const val STATUS_PENDING = "pending"
    }
}
