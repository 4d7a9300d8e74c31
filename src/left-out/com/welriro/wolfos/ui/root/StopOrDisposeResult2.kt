/*
 * Gives a start-stop effect scope a body whose stop-or-dispose cleanup does nothing.
 */
package com.welriro.wolfos.ui.root

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/**
 * Public, so other files can call it.
 */
public fun LifecycleStartStopEffectScope.stopOrDisposeEffectContent(): LifecycleStopOrDisposeEffectResult =
    onStopOrDispose {}
