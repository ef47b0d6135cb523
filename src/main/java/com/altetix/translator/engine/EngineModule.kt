/*
 * Builds the engine's cloud translator, streaming recognizer, server probe and system speech
 * synthesizer, returning each behind its interface so callers never name the concrete class.
 */
package com.altetix.translator.engine

import android.content.Context
import com.altetix.translator.engine.cloud.CloudAsr
import com.altetix.translator.engine.cloud.CloudTranslator
import com.altetix.translator.engine.cloud.ServerTest

/** 引擎装配入口：云端翻译 / 云端识别 / 连接测试 / 系统朗读。 */
object EngineModule {
    fun createCloudTranslator(baseUrl: String, token: String): Translator = CloudTranslator(baseUrl, token)

    /**
     * The six leading arguments go to CloudAsr by position and only billingSessionId by name, so
     * their order here must match its constructor.
     */
    fun createCloudAsr(
        baseUrl: String,
        token: String,
        lang: String,
        targetLang: String,
        translationMode: String,
        deviceId: String,
        billingSessionId: String,
    ): StreamingAsr = CloudAsr(
        baseUrl, token, lang, targetLang, translationMode, deviceId,
        billingSessionId = billingSessionId,
    )

    /** Blocking probe of `/api/health`; call it off the main thread. */
    fun testServer(baseUrl: String, token: String): ServerTestResult = ServerTest.run(baseUrl, token)

    fun tts(context: Context): SpeechSynthesizer = SystemSpeechSynthesizer(context)
}
