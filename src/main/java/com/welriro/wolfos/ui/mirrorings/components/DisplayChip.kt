package com.welriro.wolfos.ui.mirrorings.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.ui.util.icon
import com.welriro.wolfos.ui.util.label

/** One car display to pick for mirroring: its icon and name, highlighted when [selected]. */
@Composable
fun DisplayChip(
    display: CarDisplay,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(display.label()) },
        modifier = modifier,
        leadingIcon = { Icon(display.icon, contentDescription = null, modifier = Modifier.size(18.dp)) },
    )
}
