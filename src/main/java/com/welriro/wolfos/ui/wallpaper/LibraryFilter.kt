/*
 * Enumerates four filter choices: all, images, videos or saved.
 */
package com.welriro.wolfos.ui.wallpaper

enum class LibraryFilter { ALL, IMAGES, VIDEOS, SAVED }
