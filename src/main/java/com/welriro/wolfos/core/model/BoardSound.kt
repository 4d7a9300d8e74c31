package com.welriro.wolfos.core.model

/**
 * One tap target on the music board. Two kinds:
 * - [BuiltIn]: a built-in sound with an emoji icon.
 * - [Custom]: a sound from a file.
 */
sealed interface BoardSound {
    /** Stable identity of the sound. */
    val key: String

    /** A built-in sound. */
    data class BuiltIn(val sound: BuiltInSound) : BoardSound {
        /**
         * The prefixes keep built-in and file keys apart even when the names are the same.
         */
        override val key: String get() = "builtin:${sound.name}"
    }

    /** A sound file; [fileName] also forms the key. */
    data class Custom(val fileName: String, val title: String) : BoardSound {
        /**
         * Two Custom sounds with the same fileName share a key, whatever their titles.
         */
        override val key: String get() = "file:$fileName"
    }
}
