/*
 * Renders a fixed-width glass side panel of running app windows, where the user can bring a window
 * forward or close it. OpenAppsPanel sorts the windows by launch time and shows a count badge.
 * Below that it shows either an empty placeholder or a lazy list, passing each window and its
 * matching display to OpenAppRow. OpenAppRow builds a location line with an optional state, and
 * routes taps: the whole row calls onOpen and the trailing button calls onClose. Neither
 * composable holds state; all data and actions come from the caller.
 */
package com.welriro.wolfos.ui.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.RunningWindow
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.core.model.WindowMode
import com.welriro.wolfos.ui.components.GlassSurface
import com.welriro.wolfos.ui.components.SectionCaption
import com.welriro.wolfos.ui.theme.IBMPlexMono
import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.theme.LocalUiMode
import com.welriro.wolfos.ui.util.label

/**
 * Chained after the caller's modifier in OpenAppsPanel, so every use of the panel gets this width.
 */
private val PANEL_WIDTH = 300.dp

/**
 * Side panel listing the running app windows, newest first, with actions to
 * bring a window to the front or close it.
 */
@Composable
fun OpenAppsPanel(
    windows: List<RunningWindow>,
    displays: List<CarDisplay>,
    onOpen: (RunningWindow) -> Unit,
    onClose: (RunningWindow) -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalGlassPalette.current
    val shapes = LocalAppShapes.current
    // Builds a sorted copy and leaves the caller's list untouched. For example, launchedAt values
    // 5, 9 and 2 are listed as 9, 5, 2. The badge and the empty check read the unsorted list,
    // which has the same size.
    val orderedWindows = windows.sortedByDescending { it.launchedAt }
    GlassSurface(
        modifier = modifier.width(PANEL_WIDTH),
        shape = RoundedCornerShape(shapes.corner),
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(shapes.cardPad)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionCaption(
                    stringResource(R.string.open_apps_title),
                    modifier = Modifier.weight(1f),
                )
                // The badge only appears when there is something to count, so the header never
                // shows a zero.
                if (windows.isNotEmpty()) {
                    Text(
                        text = windows.size.toString(),
                        modifier = Modifier
                            .clip(RoundedCornerShape(7.dp))
                            .background(palette.accent.copy(alpha = 0.14f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        style = MaterialTheme.typography.labelSmall.copy(fontFamily = IBMPlexMono),
                        color = palette.accentInk,
                    )
                }
            }
            // Both branches take weight(1f), so the placeholder or the list fills all the height
            // left below the header row.
            if (windows.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.Layers,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = palette.ink3,
                        )
                        Text(
                            stringResource(R.string.open_apps_empty),
                            modifier = Modifier.padding(top = 10.dp),
                            color = palette.ink3,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying by instanceId keeps each row's identity when the order changes;
                    // LazyColumn requires these keys to be unique. find returns the first display
                    // with a matching id, or null, and OpenAppRow handles the null case.
                    items(orderedWindows, key = { it.instanceId }) { window ->
                        OpenAppRow(
                            window = window,
                            display = displays.find { it.displayId == window.displayId },
                            onOpen = { onOpen(window) },
                            onClose = { onClose(window) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun OpenAppRow(
    window: RunningWindow,
    display: CarDisplay?,
    onOpen: () -> Unit,
    onClose: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    val professional = LocalUiMode.current == UiMode.PROFESSIONAL
    val shape = RoundedCornerShape(12.dp)
    // recentOnly takes priority over any display. Otherwise the matched display's label is used,
    // and with no match the fallback string is formatted with the raw id. For example, displayId 3
    // with no CarDisplay of id 3 yields display_other filled with 3.
    val location = if (window.recentOnly) stringResource(R.string.open_apps_recent)
    else display?.label() ?: stringResource(R.string.display_other, window.displayId)
    // Minimized wins over the mode check. A WINDOWED mode label appears only in professional mode.
    // Null means the subtitle shows the location alone.
    val state = when {
        window.minimized -> stringResource(R.string.minimized)
        professional && window.mode == WindowMode.WINDOWED -> window.mode.label()
        else -> null
    }
    // Clipping comes before background and border so both follow the rounded shape. Padding comes
    // after clickable, so the padded area is still tappable. No end padding is set because the
    // close button sits at the edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.03f))
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f), shape)
            .clickable(onClick = onOpen)
            .padding(start = 10.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(window.app, 38.dp, contentDescription = stringResource(R.string.cd_app_icon, window.app.label))
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            Text(
                window.app.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // A non-null state is joined after the location with a middle dot, giving "location ·
            // state". Otherwise only the location is shown, cut to one line.
            Text(
                state?.let { "$location · $it" } ?: location,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = IBMPlexMono),
                color = palette.ink3,
            )
        }
        // The button consumes its own tap, so closing a window does not also fire the row's
        // onOpen.
        IconButton(onClick = onClose) {
            Icon(
                Icons.Filled.Close,
                contentDescription = stringResource(R.string.open_apps_close, window.app.label),
                modifier = Modifier.size(18.dp),
                tint = palette.ink3,
            )
        }
    }
}
