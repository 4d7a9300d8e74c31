package com.welriro.wolfos.ui.settings

import com.welriro.wolfos.data.keeper.AutostartTest
import com.welriro.wolfos.data.keeper.AutostartVerdict

/** Autostart verdict and test state for the settings screen. */
data class AutostartUi(
    val verdict: AutostartVerdict = AutostartVerdict.UNKNOWN,
    val test: AutostartTest = AutostartTest.NONE,
)
