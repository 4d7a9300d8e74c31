/*
 * Lists the two window modes, FULLSCREEN and WINDOWED.
 */
package com.welriro.wolfos.core.model

enum class WindowMode {
    FULLSCREEN, WINDOWED
}
