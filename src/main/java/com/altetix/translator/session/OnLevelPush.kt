/*
 * Stores the level under "level" in the given JSONObject, widened to Double.
 */
package com.altetix.translator.session

import org.json.JSONObject

internal class OnLevelPush(
    private val level: Float,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("level", level.toDouble())
    }
}
