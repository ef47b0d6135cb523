/*
 * Fills the given JSONObject with an error's code, its message and whether it is fatal, all taken
 * from the constructor.
 */
package com.altetix.translator.session

import org.json.JSONObject

internal class PushErrorPush(
    private val code: String,
    private val message: String,
    private val fatal: Boolean,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("code", code)
        push.put("message", message)
        push.put("fatal", fatal)
    }
}
