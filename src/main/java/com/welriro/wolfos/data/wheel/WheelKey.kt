package com.welriro.wolfos.data.wheel

/** A wheel key: its numeric code and optional name. */
data class WheelKey(
    /** Numeric keycode. */
    val code: Int,
    /** Symbolic key name, or null when unknown. */
    val name: String? = null,
) {
    /** Every token a binding can match against: the name plus the formatted code. */
    val tokens: Set<String> get() = setOfNotNull(name, "%04x".format(code))
}
