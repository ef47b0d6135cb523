/*
 * Exercises HistoryRepository on Robolectric's application context, plus HistoryDb's cross-owner
 * query for records awaiting AI work. Two helpers build lines and save a meeting session with
 * fixed type, duration, languages and engine, so each test supplies only title, lines, audio and
 * folder. The tests cover owner isolation, search, field updates, deletion together with audio
 * files, and the pending-AI listing.
 */
package com.altetix.translator.data

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistoryDbTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Times derive from seq: seq 2 gives startMs 2000 and endMs 2900. Only seq 1 has a speaker
     * (2), so the test can check that a null speaker survives a save and reload.
     */
    private fun line(seq: Int, origin: String, translated: String? = null) =
        Line(id = "l$seq", seq = seq, origin = origin, translated = translated, status = Line.STATUS_TRANSLATED,
            startMs = seq * 1000L, endMs = seq * 1000L + 900, speaker = if (seq == 1) 2 else null)

    /**
     * Returns the new record id; audio is a file path or null, and folder defaults to the literal
     * shown.
     */
    private fun save(repo: HistoryRepository, title: String, lines: List<Line>, audio: String? = null, folder: String = "未分类") =
        repo.saveSession(title, "meeting", 5000L, audio, "ru", "zh", "cloud", lines, null, folder)

    @Test fun recordsAreScopedToTheirOwner() {
        val a = HistoryRepository(ctx, "userA")
        val b = HistoryRepository(ctx, "userB")
        val id = save(a, "Совещание", listOf(line(1, "Привет", "你好"), line(2, "Пока")))
        assertEquals(listOf(id), a.list(null).map { it.id })
        assertTrue(b.list(null).isEmpty())
        assertNull(b.get(id))
        // Every mutator called through another owner's repository reports false for a foreign id.
        assertFalse(b.rename(id, "x"))
        assertFalse(b.setFolder(id, "x"))
        assertFalse(b.updateSummary(id, "x"))
        assertFalse(b.updateAi(id, aiStatus = "done"))
        assertFalse(b.setStarred(id, 1, true))
        assertFalse(b.delete(id))
        val (rec, lines) = a.get(id)!!
        assertEquals("Совещание", rec.title)
        assertEquals(listOf(1, 2), lines.map { it.seq })
        assertEquals(2, lines[0].speaker)
        assertNull(lines[1].speaker)
        assertEquals("你好", lines[0].translated)
        assertNull(lines[1].translated)
    }

    @Test fun searchMatchesTitleSummaryAndLineTextWithLiteralWildcards() {
        val repo = HistoryRepository(ctx, "u")
        val meeting = save(repo, "Weekly sync", listOf(line(1, "  "), line(2, "Бюджет 100%", "预算")))
        val text = repo.saveTextRecord("", "en", "zh", "cloud", "good morning", "早上好")
        repo.updateSummary(meeting, "quarter plan")
        // An empty query lists both records, with the text record, saved later, first.
        assertEquals(listOf(text, meeting), repo.list("").map { it.id })
        assertEquals(listOf(meeting), repo.list("weekly").map { it.id })
        assertEquals(listOf(meeting), repo.list("QUARTER").map { it.id })
        assertEquals(listOf(meeting), repo.list("预算").map { it.id })
        // Spaces around the query do not prevent a match.
        assertEquals(listOf(text), repo.list(" 早上 ").map { it.id })
        assertEquals(listOf(meeting), repo.list("0%").map { it.id })
        // % and _ are matched literally: '0%' is found inside '100%', while '1_0' would match
        // '100' if _ acted as a one-character wildcard.
        assertTrue(repo.list("1_0").isEmpty())
        val summary = repo.list("预算").single()
        // The preview comes from the second line, not from the whitespace-only first line.
        assertEquals("Бюджет 100%", summary.preview)
        assertFalse(summary.hasAudio)
        val (rec, lines) = repo.get(text)!!
        // Given an empty title, the text record gets the fixed title shown, type text, and the
        // call's languages on its single line.
        assertEquals("文字翻译", rec.title)
        assertEquals("text", rec.type)
        assertEquals("en" to "zh", lines.single().sourceLang to lines.single().targetLang)
    }

    @Test fun starRenameFolderAndAiFieldsPersist() {
        val repo = HistoryRepository(ctx, "u")
        val id = save(repo, "t", listOf(line(1, "a"), line(2, "b")))
        assertTrue(repo.setStarred(id, 2, true))
        // No line has seq 9, so starring it fails and leaves both lines unchanged.
        assertFalse(repo.setStarred(id, 9, true))
        assertEquals(listOf(false, true), repo.get(id)!!.second.map { it.starred })
        assertTrue(repo.updateAi(id, title = "AI title", summary = "s", aiJson = "{\"k\":1}", aiStatus = "done"))
        assertTrue(repo.updateAi(id, aiStatus = "failed"))
        var rec = repo.get(id)!!.first
        // Calling updateAi with only aiStatus keeps the earlier title, summary and aiJson.
        assertEquals(listOf("AI title", "s", "{\"k\":1}", "failed"), listOf(rec.title, rec.summary, rec.aiJson, rec.aiStatus))
        assertTrue(repo.rename(id, "  Mine "))
        assertTrue(repo.setFolder(id, " 项目 "))
        repo.updateAi(id, title = "Other AI title")
        rec = repo.get(id)!!.first
        // rename and setFolder trim their input, and after a manual rename a later AI title no
        // longer replaces the title.
        assertEquals(listOf("Mine", "项目"), listOf(rec.title, rec.folder))
        assertTrue(rec.titleManual)
        assertFalse(repo.updateAi(id + 100, aiStatus = "done"))
        val s = repo.list(null).single()
        assertTrue(s.hasAi && s.titleManual)
    }

    @Test fun deleteAndClearRemoveRowsAndAudioOfTheOwnerOnly() {
        val a = HistoryRepository(ctx, "userA")
        val b = HistoryRepository(ctx, "userB")
        fun wav(repo: HistoryRepository) = repo.newRecordingFile().apply { writeBytes(ByteArray(44)) }
        val f1 = wav(a); val f2 = wav(a); val fb = wav(b)
        val id1 = save(a, "one", listOf(line(1, "x")), f1.absolutePath, folder = "F")
        save(a, "two", listOf(line(1, "y")), f2.absolutePath)
        save(a, "no audio", emptyList(), folder = "F")
        val idB = save(b, "b", listOf(line(1, "z")), fb.absolutePath, folder = "F")
        assertTrue(a.list(null).first { it.id == id1 }.hasAudio)
        val export = a.exportFolderAudio("F")
        // Of a's records in F, only id1 has audio, and b's record in F is not exported.
        assertEquals(1, export.exported)
        assertTrue(File(export.path!!).isFile)

        assertTrue(a.delete(id1))
        // Deleting a record also removes its audio file; a second delete of the same id reports
        // false.
        assertFalse(f1.exists())
        assertNull(a.get(id1))
        assertFalse(a.delete(id1))

        assertEquals(1, a.clearAll())
        assertFalse(f2.exists())
        assertTrue(a.list(null).isEmpty())
        // Clearing a leaves b's audio file and lines in place.
        assertTrue(fb.exists())
        assertEquals(1, b.get(idB)!!.second.size)
    }

    @Test fun pendingAiRecordsAreListedAcrossOwners() {
        val a = HistoryRepository(ctx, "userA")
        val b = HistoryRepository(ctx, "userB")
        val pa = save(a, "a", listOf(line(1, "x")))
        val done = save(a, "d", listOf(line(1, "x")))
        val pb = save(b, "b", listOf(line(1, "x")))
        a.updateAi(pa, aiStatus = "pending")
        a.updateAi(done, aiStatus = "done")
        b.updateAi(pb, aiStatus = "pending")
        val db = HistoryDb(ctx)
        // HistoryDb is opened directly because this query spans owners. It returns (id, owner)
        // pairs for pending records only, and limit caps how many come back.
        assertEquals(setOf(pa to "userA", pb to "userB"), db.listPendingAiRecords(limit = 10).toSet())
        assertEquals(1, db.listPendingAiRecords(limit = 1).size)
        db.close()
    }
}
