/*
 * Adds the session controller's current running and paused states as two fields of a
 * caller-supplied JSON object.
 */
package com.altetix.translator

import com.altetix.translator.session.SessionController

import org.json.JSONObject

// pushEnvironment 使用：运行时状态载荷。
object EnvironmentPayload : Function1<JSONObject, Unit> {
    override fun invoke(environment: JSONObject) {
        environment.put("running", SessionController.isRunning())
        environment.put("paused", SessionController.isPaused())
    }
}
