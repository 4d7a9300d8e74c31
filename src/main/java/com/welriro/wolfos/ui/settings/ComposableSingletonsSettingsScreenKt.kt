package com.welriro.wolfos.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.welriro.wolfos.R

/**
 * Capture-free slot contents for the settings screen, each built once and reused.
 */
object `ComposableSingletons$SettingsScreenKt` {
    internal val `lambda$_2103072199`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_autostart_allow))
    }

    /**
     * RowScope receivers let these fill button content slots directly.
     */
    internal val `lambda$1163519814`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_autostart_test))
    }

    // Slider track without the stop indicator
    internal val `lambda$_781372735`: @Composable (SliderState) -> Unit = { sliderState ->
        SliderDefaults.Track(sliderState = sliderState, drawStopIndicator = null)
    }

    /**
     * The icon has no content description because the adjacent text already names the action; the
     * 8dp spacer separates them.
     */
    internal val `lambda$_530072164`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.MenuBook, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.settings_guide_open))
    }
}
