/*
 * Holds the wallpaper screen's fixed composable pieces as lambdas in vals of one object, so each
 * is created once and the same instance is passed on every recomposition. They cover a loading
 * cell for a lazy grid, row contents for the pick-image, pick-video, dismiss and retry buttons,
 * two standalone icons for screen settings and clearing, and a delete badge for saved wallpapers.
 * Labels are read from string resources at composition time. Icons shown next to a Text pass a
 * null content description, while icon-only pieces carry a described label. In the badge, clip
 * comes before background so the 45% black fill takes the 7dp rounded shape, and padding comes
 * after it, so the 16dp icon sits in a 24dp dark tile.
 */
package com.welriro.wolfos.ui.wallpaper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R

// Composable contents shared by the wallpaper screen.
internal object `ComposableSingletons$WallpaperScreenKt` {

    // Loading indicator shown as a grid item.
    val `lambda$484725733`: @Composable LazyGridItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The 26dp indicator plus 12dp of padding above and below gives the grid cell a height
            // of 50dp. fillMaxWidth with centre alignment keeps the spinner in the middle of the
            // cell's width.
            CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 3.dp)
        }
    }

    // "Pick image" button content.
    val `lambda$1078780495`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Image, contentDescription = null)
        Text(stringResource(R.string.wallpaper_pick_image), modifier = Modifier.padding(start = 8.dp))
    }

    // "Pick video" button content.
    val `lambda$-991539016`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Movie, contentDescription = null)
        Text(stringResource(R.string.wallpaper_pick_video), modifier = Modifier.padding(start = 8.dp))
    }

    // Screen settings icon.
    val `lambda$972427638`: @Composable () -> Unit = {
        Icon(Icons.Default.Tune, contentDescription = stringResource(R.string.wallpaper_screen_settings))
    }

    // Clear wallpaper icon.
    val `lambda$1737398158`: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.wallpaper_clear))
    }

    // "Dismiss" text button content.
    val `lambda$728761067`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.wallpaper_dismiss))
    }

    // "Retry" text button content.
    val `lambda$693104254`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.files_retry), style = MaterialTheme.typography.bodySmall)
    }

    // Delete badge drawn over a saved wallpaper.
    val `lambda$-740443820`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = stringResource(R.string.wallpaper_saved_delete),
            modifier = Modifier
                .clip(RoundedCornerShape(7.dp))
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(4.dp)
                .size(16.dp),
            tint = Color.White
        )
    }
}
