package com.welriro.wolfos.ui.theming

private val LAMP_CONTROL_HEIGHT = 44.dp
