/*
 * MirrorSwipeDetector reports it; in neighbourTowards, RIGHT steps to the next screen in the row.
 */
package com.welriro.wolfos.data.gesture

enum class SwipeDirection { LEFT, RIGHT }
