/*
 * Builds the stack actions for screen targets and the dialog that decides what one target's screen
 * is used for. screenTargetActions wraps each target in a StackAction whose click passes that
 * target to onChoose. ScreenTargetDialog keeps a saveable mode flag and a search query. While the
 * flag is false it shows two tiles (WhatToDo, made of Choice). The app tile only sets the flag,
 * and the dialog then swaps to an AppPickerGrid whose pick goes to onOpenApp. The wallpaper tile
 * and the close button call onSetWallpaper and onDismiss directly.
 */
package com.welriro.wolfos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.ui.components.AppPickerGrid
import com.welriro.wolfos.ui.components.AppPickerHeader
import com.welriro.wolfos.ui.components.GlassSurface
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.util.label

/**
 * Multiplies the icon and text colours of a disabled Choice tile, so a disabled tile draws at 38%
 * of its usual opacity.
 */
private const val DISABLED_ALPHA = 0.38f
/**
 * Dialog width fraction while the two tiles show; picker mode widens this to 0.94 and caps the
 * height at 0.90.
 */
private const val CHOICE_WIDTH = 0.62f

/** Turns [targets] into stack actions that hand the chosen target to [onChoose]. */
@Composable
fun screenTargetActions(
    targets: List<ScreenTarget>,
    onChoose: (ScreenTarget) -> Unit,
): List<StackAction> = targets.map { target ->
    StackAction(
        icon = target.icon,
        label = target.display?.let { it.label() } ?: stringResource(target.nameRes),
        onClick = remember(onChoose, target) { { onChoose(target) } },
    )
}

/**
 * Dialog for one screen in the stack.
 *
 * It first offers what to do with the screen (open an app or set a wallpaper);
 * choosing to open an app switches it into an app picker. If the screen's
 * display is missing, the choices are disabled.
 */
@Composable
fun ScreenTargetDialog(
    target: ScreenTarget,
    apps: List<CarApp>,
    onOpenApp: (CarApp) -> Unit,
    onSetWallpaper: () -> Unit,
    onDismiss: () -> Unit,
) {
    val shapes = LocalAppShapes.current
    val display = target.display
    // Saved state is keyed to the display, or to the slot when there is none.
    val key = display?.displayId ?: target.standsFor.name
    // Kept as a MutableState object rather than a delegate so the remembered lambdas below can
    // capture it and set its value. A new key, such as a target with another display id, restores
    // false and so leaves the picker.
    val pickingCombined = rememberSaveable(key) { mutableStateOf(false) }
    // Not cleared when the back arrow leaves the picker, so a query typed earlier is still there
    // on re-entry while the key stays the same.
    var search by rememberSaveable(key) { mutableStateOf("") }

    // Turning off the platform default width lets the fractions on GlassSurface set the dialog
    // size instead.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Height is only bounded in picker mode; in choice mode the surface wraps the tiles.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth(if (pickingCombined.value) 0.94f else CHOICE_WIDTH)
                .then(if (pickingCombined.value) Modifier.fillMaxHeight(0.90f) else Modifier),
            shape = RoundedCornerShape(shapes.corner),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.97f),
        ) {
            Column(Modifier.fillMaxWidth().padding(18.dp), Arrangement.Top, Alignment.Start) {
                // With no display, the slot's own string resource names the screen in the title
                // and in the missing-display note.
                val name = display?.label() ?: stringResource(target.nameRes)
                // The missing-display case is tested first, so its warning wins over the picking
                // and hint messages.
                val note = when {
                    display == null -> stringResource(R.string.screen_target_missing, name)
                    pickingCombined.value -> stringResource(R.string.screen_target_pick_app, name)
                    else -> stringResource(R.string.screen_target_hint)
                }
                // The back arrow only shows while picking, and leaves the picker.
                val exitMode: (() -> Unit)? =
                    if (pickingCombined.value) remember(pickingCombined) { { pickingCombined.value = false } } else null
                AppPickerHeader(title = name, subtitle = note, onBack = exitMode, onClose = onDismiss)
                Spacer(Modifier.height(14.dp))
                // The grid fills what is left of the 90% height below the header and spacer.
                if (pickingCombined.value) {
                    // Choosing an app hands it straight to onOpenApp; the dialog neither closes
                    // itself nor resets the mode here.
                    AppPickerGrid(
                        apps = apps,
                        query = search,
                        onQueryChange = { search = it },
                        onChoose = onOpenApp,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Enabling depends only on whether a display exists. The app tile's handler
                    // just switches into picker mode, and it is remembered against the state
                    // object so the same lambda is reused on each recomposition.
                    WhatToDo(
                        enabled = display != null,
                        onOpenApp = remember(pickingCombined) { { pickingCombined.value = true } },
                        onSetWallpaper = onSetWallpaper,
                    )
                }
            }
        }
    }
}

/** The two things a screen can be used for, side by side as tiles. */
@Composable
private fun WhatToDo(enabled: Boolean, onOpenApp: () -> Unit, onSetWallpaper: () -> Unit) {
    // Both tiles take weight 1f, so they split the row width equally after the 12 dp gap.
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.spacedBy(12.dp),
        Alignment.Top,
    ) {
        Choice(
            icon = Icons.Filled.Apps,
            title = stringResource(R.string.screen_target_open_app),
            body = stringResource(R.string.screen_target_open_app_body),
            enabled = enabled,
            onClick = onOpenApp,
            modifier = Modifier.weight(1f),
        )
        Choice(
            icon = Icons.Filled.Wallpaper,
            title = stringResource(R.string.screen_target_wallpaper),
            body = stringResource(R.string.screen_target_wallpaper_body),
            enabled = enabled,
            onClick = onSetWallpaper,
            modifier = Modifier.weight(1f),
        )
    }
}

/** A tappable tile for one of [WhatToDo]'s actions. */
@Composable
private fun Choice(
    icon: ImageVector,
    title: String,
    body: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The palette's ink colour tints each tile's border at 12% opacity, and its accent colour
    // tints the icon.
    val ink = LocalGlassPalette.current
    val alpha = if (enabled) 1f else DISABLED_ALPHA
    // When disabled, clickable ignores taps; the dimming below is purely visual.
    GlassSurface(
        modifier = modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        borderColor = ink.ink.copy(alpha = 0.12f),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 20.dp),
            Arrangement.spacedBy(10.dp),
            Alignment.Start,
        ) {
            // The content description is null because the title text under the icon already names
            // the action.
            Icon(icon, null, Modifier.size(26.dp), ink.accent.copy(alpha = alpha))
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                body,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha),
            )
        }
    }
}
