/*
 * Builds the app picker's header row and its searchable grid of app tiles from Compose and
 * Material 3 parts. The icon and placeholder lambdas live once in a private object and are passed
 * in as slot content. The grid filters the apps it is given by the query, but it does not hold the
 * text itself. Each keystroke goes to onQueryChange, and the caller must pass the new query back
 * before the field and the filter change. A tap on a tile goes to onChoose, and the header sends
 * back and close taps to its own callbacks.
 */
package com.welriro.wolfos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.ui.home.components.AppTile
import com.welriro.wolfos.ui.theme.LocalGlassPalette

/**
 * The slot lambdas are held as vals, so every picker call hands Compose the same lambda objects on
 * each recomposition.
 */
private object AppPickerComposables {
    val searchAppsText: @Composable () -> Unit = { Text(stringResource(R.string.search_apps)) }

    /**
     * The search icon has a null content description, so accessibility services treat it as
     * decorative. The back and close icons below take theirs from string resources.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, null)
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            stringResource(R.string.back)
        )
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            stringResource(R.string.close)
        )
    }
}

/**
 * Title and [subtitle] of an app picker, with a back arrow when [onBack] is given and a close
 * button.
 */
@Composable
fun AppPickerHeader(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)?,
    onClose: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // When onBack is null no back arrow is drawn, and the title starts at the row's leading
        // edge.
        if (onBack != null) {
            IconButton(onClick = onBack, content = AppPickerComposables.backIcon)
        }
        // Weight 1f gives the text column all the width the buttons leave free, which pushes the
        // close button to the row's end.
        Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = LocalGlassPalette.current.ink3)
        }
        IconButton(onClick = onClose, content = AppPickerComposables.closeIcon)
    }
}

/**
 * A search field over a grid of [apps]; only apps whose label contains [query] are shown, and a
 * tap hands the app to [onChoose].
 */
@Composable
fun AppPickerGrid(
    apps: List<CarApp>,
    query: String,
    onQueryChange: (String) -> Unit,
    onChoose: (CarApp) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The result is recomputed only when apps or query change by equality. For example, the query
    // "  map " trims to "map" and keeps a label such as "Maps", because case is ignored. A blank
    // or whitespace-only query returns the list unfiltered.
    val shown = remember(apps, query) {
        val q = query.trim()
        if (q.isEmpty()) apps else apps.filter { it.label.contains(q, ignoreCase = true) }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = AppPickerComposables.searchAppsText,
            leadingIcon = AppPickerComposables.searchIcon,
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        // An empty result shows the no-match message in place of an empty grid. This happens when
        // nothing matches and also when apps itself is empty.
        if (shown.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.screen_target_no_match),
                    color = LocalGlassPalette.current.ink3,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // Adaptive(120.dp) fits as many columns of at least 120dp as the width allows. For
            // example, (400dp width + 10dp gap) / (120 + 10) gives 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(120.dp),
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Tiles are keyed by app id, so ids must be unique in the shown list, because a
                // duplicate key throws at runtime. Every tile is drawn unselected.
                items(shown, key = { it.id }) { app ->
                    AppTile(app = app, selected = false, onClick = { onChoose(app) })
                }
            }
        }
    }
}
