package com.welriro.wolfos.ui.sounds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.core.model.BoardSound

private val TILE_MIN_WIDTH = 124.dp

/** Compact, responsive sound board: as many equal tiles per row as fit (at least two), laid out row by
 *  row so every cell is a flex slot. The "Add" tile rides at the end and any trailing gap is an empty
 *  spacer, which keeps every tile the same width. */
@Composable
private fun SoundGrid(
    sounds: List<BoardSound>,
    playing: Set<String>,
    adding: Boolean,
    onPlay: (BoardSound) -> Unit,
    onRemove: (BoardSound.Custom) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val spacing = 10.dp
        // N tiles and N-1 gaps fit when N*124 + (N-1)*10 <= maxWidth, so N = (maxWidth + 10) /
        // 134. For example, 400dp gives 3.06, so 3 columns. Below 258dp, two columns still apply
        // and tiles shrink under the minimum.
        val columns = ((maxWidth + spacing) / (TILE_MIN_WIDTH + spacing)).toInt().coerceAtLeast(2)
        // With no sounds, the list is just the Add tile, so the grid always renders at least one
        // row.
        val tiles: List<BoardSound?> = sounds + null // null = the "Add" tile, always last
        Column(verticalArrangement = Arrangement.spacedBy(spacing), horizontalAlignment = Alignment.Start) {
            tiles.chunked(columns).forEach { rowTiles ->
                Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                    rowTiles.forEach { tile ->
                        val tileModifier = Modifier.weight(1f)
                        if (tile == null) {
                            AddTile(adding, onAdd, tileModifier)
                        } else {
                            // Only custom sounds get a remove callback. Other sounds pass null.
                            SoundTile(
                                sound = tile,
                                playing = tile.key in playing,
                                onPlay = { onPlay(tile) },
                                onRemove = (tile as? BoardSound.Custom)?.let { { onRemove(it) } },
                                modifier = tileModifier,
                            )
                        }
                    }
                    // Pad the final row out to a full set of equal-width columns.
                    repeat(columns - rowTiles.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
