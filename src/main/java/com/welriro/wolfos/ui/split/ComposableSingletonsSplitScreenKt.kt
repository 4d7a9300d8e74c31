/*
 * Holds composable lambdas as properties of a singleton object, so each lambda is created once and
 * the same instance is reused on every recomposition. Three icon lambdas draw a Material icon
 * whose content description is a localized string. The show-controls tab runs inside an
 * AnimatedVisibility scope, and the cancel label is row content for a text button. None of the
 * lambdas keeps state; each one reads theme colors and string resources when it composes.
 */
package com.welriro.wolfos.ui.split

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.welriro.wolfos.R

/** Stable, hoisted composable lambdas used by the split screen. */
internal object ComposableSingletonsSplitScreenKt {
    /**
     * Uses the auto-mirrored arrow, so it points the other way in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.split_back)) }

    /**
     * The close icon's content description comes from the split_exit string.
     */
    val exitIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Close, stringResource(R.string.split_exit)) }

    val addPaneIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Add, stringResource(R.string.split_add_pane)) }

    /** Small tab with a down arrow, shown while the controls are hidden. */
    val showControlsTab: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            Modifier
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 10.dp, bottomEnd = 10.dp))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f))
                .padding(horizontal = 14.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The vertical padding is zero, so the tab is exactly as tall as this 18dp icon. The
            // icon is tinted with the near-opaque surface color so it stands out against the
            // translucent onSurface background.
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = stringResource(R.string.split_show_controls),
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
            )
        }
    }

    /** Cancel label for a text button. */
    val cancelLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(android.R.string.cancel)) }
}
