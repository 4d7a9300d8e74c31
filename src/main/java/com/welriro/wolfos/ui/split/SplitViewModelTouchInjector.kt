package com.welriro.wolfos.ui.split

import com.welriro.wolfos.data.mirror.MirrorHostClient

/**
 * Fetched from the mirror host on every call; nothing is cached here.
 */
private suspend fun touchInjector(model: SplitViewModel): MirrorHostClient.TouchInjector = model.mirrorHost.touchInjector()
