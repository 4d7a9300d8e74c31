package com.welriro.wolfos.ui.library

import com.welriro.wolfos.core.model.LibraryApp

/**
 * A library row: the catalog app plus live per-app UI state — its installed version and any
 * in-flight download/install.
 */
data class LibraryEntry(
    val app: LibraryApp,
    val installedVersion: String? = null, // null = not installed
    val busy: LibraryBusy? = null, // non-null while downloading/installing
)
