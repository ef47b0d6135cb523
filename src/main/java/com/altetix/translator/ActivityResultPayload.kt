/*
 * Writes one granted flag into a caller-supplied JSON object from an activity result.
 */
package com.altetix.translator

import android.app.Activity
import android.content.Intent

import org.json.JSONObject

// onActivityResult 使用：结果成功且带数据时视为已授权。
class ActivityResultPayload(private val resultCode: Int, private val data: Intent?) :
    Function1<JSONObject, Unit> {
    override fun invoke(payload: JSONObject) {
        // RESULT_OK with a null intent still gives false.
        payload.put("granted", resultCode == Activity.RESULT_OK && data != null)
    }
}
