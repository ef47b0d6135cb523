/*
 * Routes each Settings change to SessionController.onSettingsChanged.
 */
package com.altetix.translator.session

import com.altetix.translator.settings.Settings

internal val initSettingsListener: (Settings) -> Unit = { s -> SessionController.onSettingsChanged(s) }
