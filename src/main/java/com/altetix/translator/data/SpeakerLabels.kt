package com.altetix.translator.data

object SpeakerLabels {
    const val MAX_SPEAKER = 15
    const val UNKNOWN = "未识别人物"

    // Index 0 → "人物一" ... index 14 → "人物十五"
    private val CN = arrayOf(
        "人物一","人物二","人物三","人物四","人物五",
        "人物六","人物七","人物八","人物九","人物十",
        "人物十一","人物十二","人物十三","人物十四","人物十五",
    )

    /**
     * Any value outside 1..MAX_SPEAKER, including 0 and negatives, maps to UNKNOWN, so CN[speaker
     * - 1] never goes out of bounds.
     */
    fun label(speaker: Int?): String =
        if (speaker == null || speaker !in 1..MAX_SPEAKER) UNKNOWN else CN[speaker - 1]

    /** Export-friendly label: empty string when speaker is absent (no brackets in exports). */
    fun labelOrEmpty(speaker: Int?): String =
        if (speaker == null || speaker !in 1..MAX_SPEAKER) "" else CN[speaker - 1]

    /**
     * Uses the same 1..15 range as label, so a speaker that passes here gets a 人物N label, never
     * UNKNOWN.
     */
    fun isValid(speaker: Int?): Boolean = speaker != null && speaker in 1..MAX_SPEAKER

    /**
     * User-defined [speakerLabel] wins over the default 人物N label. Blank override falls back
     * to automatic identity; out-of-range numeric ids yield empty when not overridden.
     */
    fun displayLabel(speaker: Int?, speakerLabel: String? = null): String =
        speakerLabel?.takeIf { it.isNotBlank() } ?: labelOrEmpty(speaker)

    /** `[人物N] ` / `[名字] ` prefix for export text, or empty when unidentified and unnamed. */
    fun exportPrefix(speaker: Int?, speakerLabel: String? = null): String {
        // With speaker 3 and no name this gives "[人物三] "; a blank name with speaker 0 gives "".
        val lbl = displayLabel(speaker, speakerLabel)
        return if (lbl.isBlank()) "" else "[$lbl] "
    }
}
