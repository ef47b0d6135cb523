/*
 * Forwards microphone level values unchanged to SessionController.onLevel.
 */
package com.altetix.translator.session

internal val beginEnginesMicLevelSink: (Float) -> Unit = { lvl -> SessionController.onLevel(lvl) }
