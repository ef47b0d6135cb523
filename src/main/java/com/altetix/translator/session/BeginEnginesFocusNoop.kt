/*
 * A focus callback that does nothing when invoked.
 */
package com.altetix.translator.session

internal val beginEnginesFocusNoop: () -> Unit = { }
