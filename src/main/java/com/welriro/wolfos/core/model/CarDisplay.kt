package com.welriro.wolfos.core.model

/** Facts about one display, without platform types. */
data class CarDisplay(
    val displayId: Int,
    val kind: DisplayKind,
    /** The raw display name. */
    val rawName: String,
    val widthPx: Int,
    val heightPx: Int,
    val isDefault: Boolean,
    val isPresentationCapable: Boolean,
    val physicalId: Long? = null,
    val isVirtual: Boolean = false,
    /** The user id associated with this display, if any. */
    val userId: Int? = null,
    /** The panel a mirror copies — its own id when this isn't a mirror. */
    val mirrorSourceId: Int = displayId,
    /** Every panel this display is made of — just itself for a normal screen. */
    val cells: List<Int> = listOf(displayId),
    /** The panel's screen id, if known. */
    val screenId: Int? = null,
)
