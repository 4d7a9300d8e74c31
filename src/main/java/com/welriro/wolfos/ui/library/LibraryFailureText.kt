package com.welriro.wolfos.ui.library

import com.welriro.wolfos.R
import com.welriro.wolfos.data.library.LibraryFailure

/** UI mapping for a [LibraryFailure]: the string to show in the library's error state. */
fun LibraryFailure.messageRes(): Int =
    when (this) {
        // Exhaustive without else, so every new failure kind must map here.
        LibraryFailure.OFFLINE -> R.string.library_error_offline
        LibraryFailure.UNAVAILABLE -> R.string.library_error_unavailable
    }
