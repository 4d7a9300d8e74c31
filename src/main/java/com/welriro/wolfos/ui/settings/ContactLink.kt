/*
 * Describes one contact entry: name, handle, drawable icon resource ID and URL.
 */
package com.welriro.wolfos.ui.settings

import androidx.annotation.DrawableRes

data class ContactLink(
    val name: String,
    val handle: String,
    @DrawableRes val icon: Int,
    val url: String,
)
