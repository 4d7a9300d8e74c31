package com.welriro.wolfos.ui.wallpaper

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** A flow that emits a single unit. */
internal fun emitUnitOnce(): Flow<Unit> = flow { emit(Unit) }
