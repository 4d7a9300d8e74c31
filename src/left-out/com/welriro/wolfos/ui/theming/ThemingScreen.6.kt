package com.welriro.wolfos.ui.theming

/** Fixed height of the lamp hue slider. */
private val LAMP_CONTROL_HEIGHT = 44.dp

/** Visible width of the thumb handle on the hue slider. */
private val HUE_THUMB_WIDTH = 40.dp

/** Colour stops of the hue slider's track, from left to right. */
private val LAMP_HUE_TRACK = listOf(
    Color(0xFF8E24FF), Color(0xFF2A6CFF), Color(0xFF00B4C8), Color(0xFF2EC24A),
    Color(0xFFFFD83A), Color(0xFFFF8A1E), Color(0xFFFF2A2A), Color(0xFFFF2A2A),
)
