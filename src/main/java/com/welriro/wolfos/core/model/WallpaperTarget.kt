/*
 * Lists wallpaper targets, of which HOME is the only value.
 */
package com.welriro.wolfos.core.model

enum class WallpaperTarget {
    HOME
}
