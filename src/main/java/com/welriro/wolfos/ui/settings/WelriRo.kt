/*
 * Holds fixed contact data as a singleton: a compile-time phone constant and a list of three
 * social links, each giving a display name, handle, drawable icon and web address.
 */
package com.welriro.wolfos.ui.settings

import com.welriro.wolfos.R

object WelriRo {
    const val PHONE = "+000 00000000"

    val links = listOf(
        ContactLink(name = "Instagram", handle = "@sample_store", icon = R.drawable.ic_social_instagram, url = "https://www.instagram.com/sample_store/"),
        ContactLink(name = "TikTok", handle = "@sample_store", icon = R.drawable.ic_social_tiktok, url = "https://www.tiktok.com/@sample_store"),
        ContactLink(name = "Snapchat", handle = "sample.contact", icon = R.drawable.ic_social_snapchat, url = "https://www.snapchat.com/add/sample.contact"),
    )
}
