/*
 * Passes each level value straight to SessionController.onLevel.
 */
package com.altetix.translator.session

internal val beginEnginesLevelSink: (Float) -> Unit = { lvl -> SessionController.onLevel(lvl) }
