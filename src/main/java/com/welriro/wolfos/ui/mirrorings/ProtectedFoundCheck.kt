package com.welriro.wolfos.ui.mirrorings

import com.welriro.wolfos.data.launcher.ScreenCleaner

/**
 * Adapts ScreenCleaner.isProtected into a predicate on package names.
 */
internal class ProtectedFoundCheck(
    private val cleaner: ScreenCleaner.Companion,
) : (String) -> Boolean {
    override fun invoke(packageName: String): Boolean = cleaner.isProtected(packageName)
}
