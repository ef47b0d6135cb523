package com.altetix.translator.settings

import android.content.Context

/** The signed-in user's token, kept in its own prefs apart from the account prefs that hold the email. */
object TokenStore {
    private const val PREFS = "fanyi_token"
    private const val KEY_USER_TOKEN = "user_token"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getUserToken(context: Context): String = prefs(context).getString(KEY_USER_TOKEN, "") ?: ""

    fun putUserToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_USER_TOKEN, token).commit()
    }

    fun removeUserToken(context: Context) {
        prefs(context).edit().remove(KEY_USER_TOKEN).commit()
    }
}
