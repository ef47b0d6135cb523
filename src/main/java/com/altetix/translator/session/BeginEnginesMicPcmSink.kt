/*
 * Hands each microphone PCM buffer and its size to SessionController.feedPcm.
 */
package com.altetix.translator.session

internal val beginEnginesMicPcmSink: (ByteArray, Int) -> Unit = { pcm, size ->
    SessionController.feedPcm(pcm, size)
}
