/*
 * Manages per-owner recording files and history records, and writes records out as TXT, SRT or a
 * folder-level audio ZIP. Each directory and database call resolves the owner through
 * ownerProvider at the moment it runs, so both recordings/{owner} and exports/{owner} follow
 * whichever owner is current then. Saving a session inserts the record first and its lines only
 * after a positive id comes back. Deleting a record or clearing history goes to the database
 * first, which returns the audio paths whose files are then removed from disk. ZIP export keeps
 * only readable files that canonicalise into the owner's recordings area, and writes a temp file
 * that is renamed when finished.
 */
package com.altetix.translator.data

import android.content.Context
import com.altetix.translator.util.FLog
import com.altetix.translator.util.TimeFmt
import java.io.File
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 历史仓库：录音文件管理 + 会话落库 + TXT/SRT 导出。
 * 导出文件按所有者隔离到 exports/{ownerId}/
 */
class HistoryRepository(
    private val context: Context,
    fixedOwnerId: String? = null,
    private val historyDbName: String = HistoryDb.DB_NAME
) {
    /**
     * A fixed owner pins every call to one id; otherwise HistoryOwner.current is re-read on each
     * access, so the owner can differ between two calls on the same instance.
     */
    private val ownerProvider: () -> String =
        if (fixedOwnerId != null) ({ fixedOwnerId }) else ({ HistoryOwner.current(context) })

    /**
     * The database gets the provider itself rather than a resolved id, so it sees the same owner
     * the file paths use.
     */
    private val db = HistoryDb(context, ownerProvider, historyDbName)

    private val ownerId: String
        get() = ownerProvider()

    fun recordingsDir(): File {
        // Creates the directory on every call if missing; a failed mkdirs is not reported and the
        // File is still returned.
        val dir = File(File(context.filesDir, "recordings"), ownerId)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** 用户隔离的导出目录 */
    fun exportsDir(): File {
        // Falls back to internal storage when external app storage is unavailable (null), so
        // exports always get a directory path.
        val base = context.getExternalFilesDir("exports") ?: File(context.filesDir, "exports")
        val dir = File(base, ownerId)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun newRecordingFile(stamp: Long = System.currentTimeMillis()): File {
        // The random 1000–9999 suffix keeps two files started within the same stamp from sharing a
        // name.
        val name = "rec_${TimeFmt.fileStamp(stamp)}_${(1000..9999).random()}.wav"
        return File(recordingsDir(), name)
    }

    fun list(query: String?): List<RecordSummary> = db.listRecords(query)

    fun get(id: Long): Pair<Record, List<Line>>? {
        val rec = db.getRecord(id) ?: return null
        return rec to db.getLines(id)
    }

    fun saveSession(
        title: String,
        type: String,
        durationMs: Long,
        audioPath: String?,
        sourceLang: String,
        targetLang: String,
        mode: String,
        lines: List<Line>,
        summary: String? = null,
        folder: String = "未分类"
    ): Long {
        // Blank or whitespace-only titles become a default name before insert; lines are stored
        // only after a positive record id comes back.
        val safeTitle = title.ifBlank { "未命名记录" }
        val id = db.insertRecord(
            title = safeTitle,
            type = type,
            durationMs = durationMs,
            audioPath = audioPath,
            sourceLang = sourceLang,
            targetLang = targetLang,
            mode = mode,
            summary = summary.orEmpty(),
            folder = folder
        )
        // A non-positive id aborts before insertLines, so lines are never written without a parent
        // record.
        if (id <= 0) throw IllegalStateException("写入记录失败")
        db.insertLines(id, lines)
        FLog.d("会话已落库 recordId=$id lines=${lines.size}")
        return id
    }

    /** 纯文本翻译：保存到历史记录。 */
    fun saveTextRecord(
        title: String,
        sourceLang: String,
        targetLang: String,
        mode: String,
        origin: String,
        translated: String
    ): Long {
        // A text translation is stored as a single line with seq 1 and zero start/end times, so
        // SRT export gives it the 1500 ms default cue.
        val line = Line(
            id = "text-${System.currentTimeMillis()}",
            seq = 1,
            origin = origin,
            translated = translated,
            status = "translated",
            sourceLang = sourceLang,
            targetLang = targetLang,
            startMs = 0L,
            endMs = 0L,
            createdAt = System.currentTimeMillis()
        )
        val id = db.insertRecord(
            title = title.ifBlank { "文字翻译" },
            type = "text",
            durationMs = 0L,
            audioPath = null,
            sourceLang = sourceLang,
            targetLang = targetLang,
            mode = mode
        )
        if (id <= 0) throw IllegalStateException("写入记录失败")
        db.insertLines(id, listOf(line))
        return id
    }

    /**
     * Trimmed blank titles fall back to the same default that saveSession uses.
     */
    fun rename(id: Long, title: String): Boolean = db.renameRecord(id, title.trim().ifBlank { "未命名记录" })

    fun setFolder(id: Long, folder: String): Boolean = db.updateRecordFolder(id, folder.trim().ifBlank { "未分类" })

    fun updateSummary(id: Long, summary: String): Boolean = db.updateRecordSummary(id, summary)

    /**
     * A title that is empty after trimming is passed on as null.
     */
    fun updateAi(
        id: Long,
        title: String? = null,
        summary: String? = null,
        aiJson: String? = null,
        aiStatus: String? = null
    ): Boolean = db.updateRecordAi(id, title?.trim()?.takeIf { it.isNotEmpty() }, summary, aiJson, aiStatus)

    fun delete(id: Long): Boolean {
        // Existence is checked before deleting, so the return value reports whether a record was
        // there, independent of whether its audio file could be removed.
        val existed = db.getRecord(id) != null
        // deleteRecord yields the stored audio path; a null or blank path means there is no file
        // to remove.
        val audio = db.deleteRecord(id)?.takeIf { it.isNotBlank() }
        if (audio != null) {
            runCatching {
                val f = File(audio)
                if (f.exists() && !f.delete()) FLog.w("删除音频失败: ${f.name}")
            }.onFailure { FLog.w("删除音频异常: ${it.javaClass.simpleName}") }
        }
        return existed
    }

    /** 清空历史与录音，返回删除的音频文件数。 */
    fun clearAll(): Int {
        var deletedFiles = 0
        // Counts only files that existed and were actually deleted; exceptions per file are logged
        // and the loop continues.
        db.clearAll().forEach { path ->
            runCatching {
                val f = File(path)
                if (f.exists() && f.delete()) deletedFiles++
            }.onFailure { FLog.w("清理音频异常: ${it.javaClass.simpleName}") }
        }
        // Also sweeps leftover .wav files from the current owner's directory; these are not
        // counted and errors are swallowed.
        runCatching {
            recordingsDir().listFiles()?.forEach { f ->
                if (f.isFile && f.name.endsWith(".wav")) f.delete()
            }
        }
        return deletedFiles
    }

    /**
     * 将文件夹内当前用户可读取的原始录音打包成 ZIP。临时文件完整写入后
     * 才改名为目标文件，避免中断产生半截 ZIP 被当作可用导出。
     */
    fun exportFolderAudio(folder: String): FolderAudioExport {
        // Zero candidates gives a result with no path and all counts zero.
        val candidates = db.audioForFolder(folder)
        if (candidates.isEmpty()) return FolderAudioExport(null, 0, 0, 0)

        var skipped = 0
        // Each candidate is either paired with its resolved file or counted as skipped, so
        // prepared.size + skipped equals candidates.size.
        val prepared = buildList {
            candidates.forEach { candidate ->
                val file = candidate.audioPath
                    ?.takeIf { it.isNotBlank() }
                    ?.let { path ->
                        (try {
                            // canonicalFile resolves ".." segments and symlinks before the
                            // ownership check; an exception here counts the candidate as skipped.
                            File(path).canonicalFile
                        } catch (e: Exception) {
                            null
                        })?.takeIf { it.isFile && it.canRead() && isOwnedAudioPath(it) }
                    }
                if (file == null) {
                    skipped++
                } else {
                    add(candidate to file)
                }
            }
        }
        // 文件夹本来有录音不代表都能导出；当前候选均不可读时不能返回 success。
        if (prepared.isEmpty()) return FolderAudioExport(null, 0, skipped, 0)

        val stamp = TimeFmt.fileStamp(System.currentTimeMillis())
        // Folder names made only of spaces or replaced characters still give a non-empty file
        // prefix.
        val safeFolder = safeFilePart(folder).ifBlank { "folder" }
        val target = File(exportsDir(), "${safeFolder}_audio_$stamp.zip")
        // The dot-prefixed temp file sits in the same exports directory as the target, and the
        // result path is set only after a successful rename.
        val temp = File(exportsDir(), ".${target.name}.tmp")
        var exported = 0
        var failed = 0
        return runCatching {
            // The stream is closed by use before the temp file is renamed, so the ZIP central
            // directory is fully written first.
            ZipOutputStream(temp.outputStream()).use { zip ->
                val usedNames = HashSet<String>()
                prepared.forEach { (candidate, file) ->
                    val entryName = FolderAudioNaming.unique(
                        FolderAudioNaming.base(candidate.id, candidate.title, file.extension),
                        usedNames
                    )
                    // A read failure on one file counts as failed and packing continues with the
                    // next entry.
                    runCatching {
                        file.inputStream().use { input ->
                            zip.putNextEntry(ZipEntry(entryName))
                            try {
                                input.copyTo(zip)
                            } finally {
                                zip.closeEntry()
                            }
                        }
                        exported++
                    }.onFailure {
                        failed++
                        FLog.w("文件夹音频打包失败 id=${candidate.id}: ${it.javaClass.simpleName}")
                    }
                }
            }
            // If every entry failed, the temp file is removed and no path is returned, even though
            // the ZIP was written.
            if (exported == 0) {
                temp.delete()
                FolderAudioExport(null, 0, skipped, failed)
            } else {
                // An older export with the same name is removed first, since renameTo may fail
                // when the target already exists.
                if (target.exists() && !target.delete()) throw IllegalStateException("无法替换导出文件")
                if (!temp.renameTo(target)) throw IllegalStateException("无法完成 ZIP 文件")
                FolderAudioExport(target.absolutePath, exported, skipped, failed)
            }
        }.getOrElse {
            temp.delete()
            FLog.w("文件夹音频 ZIP 导出失败: ${it.javaClass.simpleName}")
            // Keeps counts gathered before the failure and adds one failure for the archive as a
            // whole.
            FolderAudioExport(null, exported, skipped, failed + 1)
        }
    }

    /**
     * 导出只接受当前所有者的录音目录，不读取任意绝对路径写入 ZIP。
     */
    private fun isOwnedAudioPath(file: File): Boolean {
        val root: File
        val ownDir: File
        try {
            root = File(context.filesDir, "recordings").canonicalFile
            ownDir = recordingsDir().canonicalFile
        } catch (e: Exception) {
            return false
        }
        // The trailing separator prevents a sibling such as recordings/u10/a.wav from matching the
        // owner u1.
        if (file.path.startsWith(ownDir.path + File.separator)) return true
        // 匿名用户也接受直接位于 recordings 根目录下的录音文件。
        return ownerId == HistoryOwner.ANONYMOUS && file.parentFile == root
    }

    /**
     * Replaces path separators, reserved filename characters and control characters with '_', then
     * keeps at most 80 characters.
     */
    private fun safeFilePart(raw: String): String =
        raw.trim()
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .take(80)

    fun updateDuration(id: Long, durationMs: Long, audioPath: String?) {
        db.updateRecordDuration(id, durationMs, audioPath)
    }

    fun setStarred(recordId: Long, seq: Int, starred: Boolean): Boolean =
        db.setStarred(recordId, seq, starred)

    fun close() = db.close()

    fun exportTxt(id: Long): String? {
        val (rec, lines) = get(id) ?: return null
        val stamp = TimeFmt.fileStamp(System.currentTimeMillis())
        val outFile = File(exportsDir(), "record_${id}_$stamp.txt")
        val sb = StringBuilder()
        sb.append("标题：").append(rec.title).append("\n")
        sb.append("时间：").append(TimeFmt.dateTime(rec.createdAt)).append("\n")
        sb.append("时长：").append(TimeFmt.elapsed(rec.durationMs)).append("\n")
        sb.append("语言：").append(rec.sourceLang).append(" → ").append(rec.targetLang).append("\n")
        sb.append("模式：").append(if (rec.mode == "cloud") "云端翻译" else "离线模式").append("\n")
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n\n")
        // An empty record still produces a file containing a placeholder line.
        if (lines.isEmpty()) {
            sb.append("（无字幕内容）\n")
        } else {
            for (l in lines) {
                val star = if (l.starred) " ★" else ""
                val speaker = SpeakerLabels.exportPrefix(l.speaker, l.speakerLabel)
                sb.append('[').append(TimeFmt.elapsed(l.startMs)).append("] ")
                if (speaker.isNotEmpty()) sb.append(speaker)
                sb.append(star).append('\n')
                sb.append(l.origin).append('\n')
                // A translation takes priority; the no-translate note appears only when no
                // translation text exists, and otherwise nothing is added.
                when {
                    !l.translated.isNullOrBlank() -> sb.append("→ ").append(l.translated).append('\n')
                    l.status == "no_translate" -> sb.append("（原文，无需翻译）").append('\n')
                }
                sb.append('\n')
            }
        }
        writeText(outFile, sb.toString())
        return outFile.absolutePath
    }

    fun exportSrt(id: Long): String? {
        val (rec, lines) = get(id) ?: return null
        val stamp = TimeFmt.fileStamp(System.currentTimeMillis())
        val outFile = File(exportsDir(), "record_${id}_$stamp.srt")
        val sb = StringBuilder()
        // cue holds the previous cue's end time so that cues never overlap or go backwards.
        var idx = 1
        var cue = 0L
        for (l in lines) {
            if (l.origin.isBlank()) continue
            // Example: startMs=1000, endMs=0 with cue=2000 gives s=2000, e=3500, and the next cue
            // starts at 3500 or later.
            val s = maxOf(l.startMs, cue)
            val e = if (l.endMs > s) l.endMs else s + 1500
            cue = e
            sb.append(idx++).append('\n')
            sb.append(TimeFmt.srt(s)).append(" --> ").append(TimeFmt.srt(e)).append('\n')
            sb.append(SpeakerLabels.exportPrefix(l.speaker, l.speakerLabel)).append(l.origin).append('\n')
            when {
                !l.translated.isNullOrBlank() -> sb.append(l.translated).append('\n')
                l.status == "no_translate" -> sb.append("（原文，无需翻译）").append('\n')
            }
            sb.append('\n')
        }
        // idx still 1 means every line had a blank origin, so a single placeholder cue is written
        // to keep the file valid SRT.
        if (idx == 1) {
            sb.append("1\n00:00:00,000 --> 00:00:01,500\n（无字幕内容）\n")
        }
        writeText(outFile, sb.toString())
        return outFile.absolutePath
    }

    /**
     * Always writes UTF-8 and overwrites any existing file with the same name.
     */
    private fun writeText(file: File, content: String) {
        file.outputStream().use { fos ->
            OutputStreamWriter(fos, Charsets.UTF_8).use { it.write(content) }
        }
    }
}
