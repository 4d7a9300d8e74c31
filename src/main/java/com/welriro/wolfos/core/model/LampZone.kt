package com.welriro.wolfos.core.model

/**
 * A lamp zone, addressed by its raw protocol value: Front (1) | Rear (2) = Whole (3).
 */
enum class LampZone(val raw: Int) {
    WHOLE(3),
    FRONT(1),
    REAR(2);

    companion object {
        /**
         * Returns null for any value other than 1, 2 or 3, such as 0.
         */
        fun fromRaw(raw: Int): LampZone? = entries.find { it.raw == raw }
    }
}
