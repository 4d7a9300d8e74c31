/*
 * Shows a rounded banner explaining why a wallpaper capability is limited or missing, and maps
 * each CapabilityReason to a string resource for its message. The banner takes its colors and icon
 * from whether the capability is Degraded or not. It reads the reason from the matching subtype
 * and, only for an Unavailable capability with a remedy command, adds a row with that command plus
 * copy and optional apply buttons. Copying runs on a coroutine scope remembered by the
 * composition, because the clipboard write suspends.
 */
package com.welriro.wolfos.ui.wallpaper

import android.content.ClipData
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.Capability
import com.welriro.wolfos.core.model.CapabilityReason

import kotlinx.coroutines.launch

/**
 * Renders the banner for every non-Available [Capability]: the user-visible reason plus, when
 * available, the exact `adb` grant command with an action to copy it.
 */
@Composable
fun WallpaperCapabilityBanner(
    capability: Capability,
    modifier: Modifier = Modifier,
    /**
     * When non-null, shows an extra action next to the remedy command that hands the command to
     * the caller.
     */
    onApplyRemedy: ((String) -> Unit)? = null,
) {
    // An Available capability renders nothing, so callers can place the banner unconditionally.
    if (capability is Capability.Available) return

    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Degraded gets the tertiary container and any other state gets the error container, so a
    // partial limitation looks milder than a hard failure.
    val container = if (capability is Capability.Degraded) {
        MaterialTheme.colorScheme.tertiaryContainer
    } else {
        MaterialTheme.colorScheme.errorContainer
    }
    // The content color is picked by the same test as the container so text and icon keep the
    // matching on-color contrast.
    val onContainer = if (capability is Capability.Degraded) {
        MaterialTheme.colorScheme.onTertiaryContainer
    } else {
        MaterialTheme.colorScheme.onErrorContainer
    }
    // Unavailable exposes its cause as reason and Degraded as limitation; either value is turned
    // into display text through textRes.
    val reason = when (capability) {
        is Capability.Unavailable -> capability.reason
        is Capability.Degraded -> capability.limitation
        is Capability.Available -> return
    }
    // The safe calls yield null for Degraded, for a missing remedy, or for a remedy without an
    // adbCommand, and null hides the whole command row.
    val remedyCommand = (capability as? Capability.Unavailable)?.remedy?.adbCommand

    // Not clickable/dismissable: the banner is only shown for non-Available capability and
    // disappears once the capability becomes Available.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = container,
        contentColor = onContainer,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the text beside it carries the
                // meaning for accessibility.
                Icon(
                    if (capability is Capability.Degraded) Icons.Filled.Info else Icons.Filled.Warning,
                    contentDescription = null,
                )
                Text(
                    text = stringResource(reason.textRes()),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Smart-casting the local val lets the lambdas below capture a non-null String.
            if (remedyCommand != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = remedyCommand, style = MaterialTheme.typography.bodySmall)
                    if (onApplyRemedy != null) {
                        // The apply button hands the caller the same command string that is shown
                        // on screen.
                        TextButton(onClick = { onApplyRemedy(remedyCommand) }) {
                            Text(stringResource(R.string.cap_apply))
                        }
                    }
                    TextButton(
                        onClick = {
                            scope.launch {
                                // setClipEntry is a suspend function, so it must run inside the
                                // remembered scope rather than directly in the click handler.
                                clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("", remedyCommand)))
                            }
                        },
                    ) {
                        Text(stringResource(R.string.cap_copy))
                    }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding a new CapabilityReason stops compilation until it is
 * given a string here.
 */
fun CapabilityReason.textRes(): Int = when (this) {
    CapabilityReason.MISSING_SIGNATURE_PERMISSION -> R.string.cap_missing_signature_permission
    CapabilityReason.MISSING_RUNTIME_PERMISSION -> R.string.cap_missing_runtime_permission
    CapabilityReason.OVERLAY_PERMISSION_NOT_GRANTED -> R.string.cap_overlay_not_granted
    CapabilityReason.FEATURE_NOT_ON_DEVICE -> R.string.cap_feature_not_on_device
    CapabilityReason.ONLY_DEFAULT_DISPLAY -> R.string.cap_only_default_display
    CapabilityReason.WALLPAPER_NOT_SUPPORTED -> R.string.cap_wallpaper_not_supported
    CapabilityReason.REQUIRES_USER_CONSENT -> R.string.cap_requires_user_consent
    CapabilityReason.UNKNOWN -> R.string.cap_unknown
}
