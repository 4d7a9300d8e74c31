package com.welriro.wolfos.data.engine

/** The outcome of importing a pack. */
sealed interface PackImport {
    /** A pack that will load: [info] describes it, [skipped] how many picked files didn't get in. */
    data class Added(val info: PackInfo, val skipped: Int) : PackImport

    /** Picked files, but none of them audio. */
    data object NoAudio : PackImport

    /** Audio, but no engine speeds anywhere in the names. */
    data object NoRevsInNames : PackImport

    /** The audio didn't decode. */
    data object Undecodable : PackImport
}
