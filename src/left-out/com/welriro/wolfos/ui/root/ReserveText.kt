package com.welriro.wolfos.ui.root

/** Display text for a reserve: an optional [label] and its [value]. */
internal data class ReserveText(val label: String?, val value: String)
