/*
 * Turns a stored theme string into one of three values and decides whether dark mode applies.
 */
package com.altetix.translator.settings

/**
 * 应用内主题偏好。
 */
object AppTheme {
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"

    /**
     * Ignores case and surrounding spaces, so " Dark " gives dark; null or unknown values give
     * system.
     */
    fun normalize(raw: String?): String = when (raw?.trim()?.lowercase()) {
        LIGHT -> LIGHT
        DARK -> DARK
        else -> SYSTEM
    }

    fun isDark(theme: String?, systemDark: Boolean): Boolean = when (normalize(theme)) {
        DARK -> true
        LIGHT -> false
        else -> systemDark
    }
}
