package com.altetix.translator.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import com.altetix.translator.util.FLog

/**
 * 录音期间持有音频焦点。被其他应用拿走时回调 [onLoss]（参数为是否临时失去），
 * 重新获得时回调 [onGain]。可降低音量（duck）的短暂失去不打断录音。
 */
class AudioFocusManager(
    context: Context,
    private val onLoss: (Boolean) -> Unit,
    private val onGain: () -> Unit
) {
    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var focusRequest: AudioFocusRequest? = null

    private val listener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> onLoss(false)
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> onLoss(true)
            AudioManager.AUDIOFOCUS_GAIN -> onGain()
        }
    }

    /** 申请焦点，返回是否获批。 */
    fun request(): Boolean {
        val req = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener(listener)
            .build()
            .also { focusRequest = it }
        val granted = audioManager.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!granted) FLog.w("音频焦点申请未获批")
        return granted
    }

    fun abandon() {
        val req = focusRequest ?: return
        audioManager.abandonAudioFocusRequest(req)
        focusRequest = null
    }
}
