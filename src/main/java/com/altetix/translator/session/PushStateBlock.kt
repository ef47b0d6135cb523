/*
 * Builds the payload of a session state event. It mixes live controller state (phase, elapsed
 * time, session id, translation meta) with the session's config or stored settings. Every value is
 * read when invoke runs, not when the block is created, so a block built earlier reports the state
 * current at push time.
 */
package com.altetix.translator.session

import com.altetix.translator.settings.Settings
import org.json.JSONObject

/**
 * PushStateBlock：推送会话状态。mode/audioSource/语言/translationMode 等字段优先取 cfg，
 *  cfg 为 null 或字段为 null 时回退 settings；chatMode 回退为空串。
 */
internal class PushStateBlock(
    private val cfg: SessionController.StartConfig?,
    private val status: String,
    private val message: String?
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        // Every listed phase counts as running, so a PAUSED session reports running=true and
        // paused=true together, and STOPPING still reads as running.
        j.put("running", SessionController.phase == SessionController.Phase.RUNNING || SessionController.phase == SessionController.Phase.PAUSED || SessionController.phase == SessionController.Phase.STOPPING || SessionController.phase == SessionController.Phase.CONNECTING || SessionController.phase == SessionController.Phase.WAITING_PERMISSION)
        j.put("paused", SessionController.phase == SessionController.Phase.PAUSED)
        j.put("elapsedMs", SessionController.currentElapsed())
        j.put("mode", cfg?.mode ?: SessionController.settings().mode)
        j.put("audioSource", cfg?.audioSource ?: SessionController.settings().audioSource)
        j.put("sourceLang", cfg?.sourceLang ?: SessionController.settings().sourceLang)
        j.put("targetLang", cfg?.targetLang ?: SessionController.settings().targetLang)
        // Normalization is applied after the fallback, so a mode from cfg and one from settings go
        // through the same normalizeTranslationMode.
        j.put("translationMode", Settings.normalizeTranslationMode(cfg?.translationMode ?: SessionController.settings().translationMode))
        // No settings fallback here: a null cfg or a null chatMode writes "".
        j.put("chatMode", cfg?.chatMode ?: "")
        j.put("sessionId", SessionController.sessionId)
        j.put("status", status)
        SessionController.putTranslationMeta(j)
        // A null message leaves the key out entirely instead of writing JSON null.
        if (message != null) j.put("message", message)
    }
}
