package com.welriro.wolfos.ui.root

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.welriro.wolfos.ui.library.LibraryPage

/**
 * The given page is disposed when the effect leaves composition or its keys change.
 */
@Suppress("FunctionName")
fun DisposableEffectScope.LibraryPageDisposeResult(libraryPage: LibraryPage): DisposableEffectResult =
    onDispose(libraryPage::dispose)
