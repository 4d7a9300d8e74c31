package com.welriro.wolfos.ui.library

/** Transient download/install state for a library app. */
data class LibraryBusy(val downloading: Boolean, val progress: Float = 0f, val paused: Boolean = false)
