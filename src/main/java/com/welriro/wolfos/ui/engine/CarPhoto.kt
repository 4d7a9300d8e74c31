package com.welriro.wolfos.ui.engine

import androidx.annotation.DrawableRes

/**
 * Licensing metadata for a bundled car photo. Per-asset because the photos carry different
 * licences -- public domain, CC BY-SA, CC BY -- all from Wikimedia Commons.
 */
data class CarPhoto(
    @DrawableRes val image: Int,
    val author: String,
    val license: String,
    val source: String,
) {
    /** One-line credit text. */
    val credit: String get() = "Photo: $author · $license · Wikimedia Commons"
}
