/*
 * Derives the owner key for stored history from the email in the fanyi_account preferences. A
 * blank email maps to "anonymous". Otherwise the key is "user_" plus the SHA-256 hex of the
 * prefixed, lowercased email.
 */
package com.altetix.translator.data

import android.content.Context
import java.security.MessageDigest

object HistoryOwner {
    const val ANONYMOUS = "anonymous"

    fun current(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences("fanyi_account", Context.MODE_PRIVATE)
        return keyForEmail(prefs.getString("email", "")?.trim()?.lowercase().orEmpty())
    }

    fun keyForEmail(email: String): String {
        val normalized = email.trim().lowercase()
        if (normalized.isBlank()) return ANONYMOUS
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("fanyi-history:$normalized".toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns signed bytes into 0..255, so each byte prints as two hex digits
        // and the digest gives 64 characters.
        return "user_" + digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
