package com.welriro.wolfos.ui.mirrorings

import com.welriro.wolfos.data.launcher.ScreenCleaner

/**
 * Same predicate as ProtectedFoundCheck: true for packages ScreenCleaner protects.
 */
internal class ProtectedOnScreenCheck(
    private val cleaner: ScreenCleaner.Companion,
) : (String) -> Boolean {
    override fun invoke(packageName: String): Boolean = cleaner.isProtected(packageName)
}
