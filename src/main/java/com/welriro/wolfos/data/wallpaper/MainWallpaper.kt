package com.welriro.wolfos.data.wallpaper

import android.content.ComponentName

/** 当前系统主壁纸快照。 */
data class MainWallpaper(
    val imageId: Int,
    val liveComponent: ComponentName?,
)
