package com.welriro.wolfos.data.library

/** Why a library fetch failed. */
enum class LibraryFailure { OFFLINE, UNAVAILABLE }
