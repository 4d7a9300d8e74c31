package com.welriro.wolfos.ui.wallpaper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R

// Button contents shared by the wallpaper capability UI.
internal object `ComposableSingletons$WallpaperCapabilityUiKt` {

    // "Apply" text button content.
    val `lambda$694623065`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.padding(end = 4.dp))
        Text(stringResource(R.string.cap_apply))
    }

    // "Copy" text button content.
    val `lambda$-383149570`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.padding(end = 4.dp))
        Text(stringResource(R.string.cap_copy))
    }
}
