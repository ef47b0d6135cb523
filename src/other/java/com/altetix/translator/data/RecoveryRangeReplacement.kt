/*
 * Merges recovered transcript lines for one audio range into an existing line list. `replace`
 * checks its inputs, then splits the existing lines into those it replaces and those it keeps. It
 * then filters and dedupes the recovered lines, and copies the bilingual side and starred markers
 * onto them from the replaced lines. It finishes by sorting and renumbering the whole list.
 * `containsPiece`, `overlap` and `covers` share the same millisecond interval rules, and
 * `sameContent` compares lists on the same persisted fields used for deduping.
 */
package com.altetix.translator.data

/** Replaces a recovered lossy range without deleting neighbouring lines. */
object RecoveryRangeReplacement {
    /** Containment is a match, not identity: growth and extra rows are allowed. */
    fun containsPiece(line: Line, piece: Line): Boolean =
        line.status != "partial" &&
            covers(line.startMs, line.endMs, piece.startMs, piece.endMs) &&
            line.sourceLang == piece.sourceLang && line.speaker == piece.speaker &&
            piece.origin.isNotBlank() && line.origin.contains(piece.origin) &&
            (piece.translated.isNullOrBlank() ||
                (line.translated ?: "").contains(piece.translated ?: ""))

    fun replace(
        existing: List<Line>,
        startMs: Long,
        endMs: Long,
        recovered: List<Line>,
    ): List<Line> {
        // Both requires throw IllegalArgumentException before anything is built, so a bad call
        // never returns a half-merged list.
        require(startMs >= 0 && endMs > startMs) { "Invalid recovery range" }
        require(recovered.all {
            it.origin.isNotBlank() && it.status != "partial" &&
                it.startMs in startMs until endMs && it.endMs >= it.startMs && it.endMs <= endMs
        }) { "Recovered lines must be final and contained in their audio range" }
        val retained = mutableListOf<Line>()
        val replaced = mutableListOf<Line>()
        // With recovered lines, every existing line covered by the range is replaced; with none,
        // only covered partial rows go. For range 1000–2000 with no recovered lines, a partial row
        // at 1200–1500 is dropped and a final row there is kept.
        existing.forEach { line ->
            if ((recovered.isNotEmpty() || line.status == "partial") &&
                covers(startMs, endMs, line.startMs, line.endMs)
            ) replaced += line else retained += line
        }
        // Kept lines that still touch the range absorb any recovered piece they already contain,
        // so that piece is not added twice.
        val overlapsReplaced = retained.filter { it.overlaps(startMs, endMs) }
        val fresh = recovered
            .filter { candidate -> overlapsReplaced.none { old -> containsPiece(old, candidate) } }
            // Duplicates are judged on persisted content, ignoring position, marker and side.
            .distinctBy { persisted(it).copy(index = 0, starred = false, side = "") }
        // A replay supersedes every obsolete fragment in this range, including a
        // partial row. Reusing one as an identity must not import its text.
            .map { it.copy(id = "", speaker = it.effectiveSpeakerLabel()) }
            .toMutableList()
        // Translation rows are a growing composition history, not a one-to-one rewrite
        // of pre-existing source ids. Inherit only the WHERE (bilingual side) from the
        // strongest overlap; WHEN, source identity, speaker and text remain fresh.
        fresh.indices.forEach { index ->
            val line = fresh[index]
            // Only replaced lines in the same source language are considered, and the side of the
            // one with the longest overlap is taken; an existing side is never overwritten.
            val best = replaced
                .filter { it.sourceLang == line.sourceLang && overlap(it, line) > 0 }
                .maxByOrNull { overlap(it, line) }
            if (line.side.isBlank() && best != null) fresh[index] = line.copy(side = best.side)
        }
        // A userdata marker belongs to the utterance's intent rather than the partial
        // transcript path being replaced, so it may survive regardless of side.
        replaced.filter { it.starred }.forEach { old ->
            val target = fresh.indices
                .filter { overlap(old, fresh[it]) > 0 }
                .maxWithOrNull(
                    compareBy<Int> { fresh[it].origin == old.origin }.thenBy { overlap(old, fresh[it]) },
                )
            // Each starred replaced line marks one fresh line, preferring the same origin text and
            // then the larger overlap; with no overlapping fresh line the marker is lost.
            if (target != null) fresh[target] = fresh[target].copy(starred = true)
        }
        // The sort is stable, so lines with equal times keep kept-before-fresh order; indexes
        // restart at 1.
        return (retained + fresh)
            .sortedWith(compareBy(Line::startMs, Line::endMs))
            .mapIndexed { i, line -> line.copy(index = i + 1) }
    }

    /**
     * A no-op replay is a storage-boundary contract: its durable fields must be
     * identical, including a lossy line's absent source language.
     */
    fun sameContent(a: List<Line>, b: List<Line>): Boolean =
        a.map { persisted(it) } == b.map { persisted(it) }

    /** The only persisted surface accepted from a live partial is deliberately blank. */
    private fun persisted(line: Line): Line =
        line.copy(id = "", createdAt = 0, errorMessage = null, speaker = line.effectiveSpeakerLabel())

    private fun Line.overlaps(start: Long, end: Long): Boolean =
        if (endMs <= startMs) startMs in start until end else startMs < end && endMs > start

    internal fun overlap(a: Line, b: Line): Long {
        // A zero-length line counts as a 1 ms point, so 100–100 against 50–150 gives 1, not 0.
        if (a.startMs == a.endMs) return if (b.overlaps(a.startMs, a.startMs + 1)) 1 else 0
        if (b.startMs == b.endMs) return if (a.overlaps(b.startMs, b.startMs + 1)) 1 else 0
        // For 0–500 and 300–800 this gives 500 − 300 = 200; disjoint lines clamp to 0.
        return (minOf(a.endMs, b.endMs) - maxOf(a.startMs, b.startMs)).coerceAtLeast(0)
    }

    /**
     * The start must fall in [start, end) and the end may reach end, so 1000–2000 covers 1500–2000
     * but not 2000–2000.
     */
    fun covers(start: Long, end: Long, from: Long, to: Long): Boolean =
        from >= start && from < end && to <= end
}
