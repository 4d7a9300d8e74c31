/*
 * Shows a full-screen preview of one opened file, built from a ViewerState. The outer box dims
 * what lies behind it and holds a glass card with a header row and a body area. The body is picked
 * by an ordered set of checks on the state's flags. Media playback uses an ExoPlayer that lives
 * only while its composable is on screen. The open-with action hands the local copy to other apps
 * through a FileProvider content URI.
 */
package com.welriro.wolfos.ui.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil3.compose.rememberAsyncImagePainter
import com.welriro.wolfos.R
import com.welriro.wolfos.data.files.FileKind
import com.welriro.wolfos.data.files.mimeType
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import java.io.File

/**
 * In-app preview of an opened file, drawn over a dimmed backdrop: images,
 * audio and video, plain text, or a message when the file can't be shown.
 * Once the local copy exists, a button offers opening it in another app.
 */
@OptIn(UnstableApi::class)
@Composable
fun FileViewer(
    state: ViewerState,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    val context = LocalContext.current
    // Held in a local so the null checks below narrow it to File for openWith, ImageBody and
    // PlayerBody.
    val file = state.file

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SCRIM)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        GlassCard(modifier = Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = state.entry.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier.weight(1f),
                )
                // The open-with button appears only once a local copy exists, so it is hidden
                // while loading and whenever no file was produced.
                if (file != null) {
                    FilledTonalButton(
                        onClick = { openWith(context, file, state.entry.mimeType()) },
                        modifier = Modifier.padding(end = 8.dp),
                    ) {
                        Icon(Icons.Rounded.OpenInNew, contentDescription = null)
                        Text(stringResource(R.string.files_open_with), Modifier.padding(start = 8.dp))
                    }
                }
                IconButton(onClick = onClose) {
                    Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.files_close))
                }
            }

            Box(
                modifier = Modifier.fillMaxSize().padding(top = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The branch order sets priority. A loading state shows the spinner even if error
                // or text is also set, and a size limit wins over an error. An IMAGE kind with a
                // file shows the image even when text is present. An IMAGE kind with no file and
                // no text falls through to the unsupported message.
                when {
                    state.loading -> Waiting(state)

                    state.tooLarge != null -> Message(
                        stringResource(R.string.files_viewer_too_large, formatBytes(state.tooLarge)),
                    )

                    state.error != null -> Message(stringResource(R.string.files_error, state.error))

                    state.kind == FileKind.IMAGE && file != null -> ImageBody(file)

                    (state.kind == FileKind.VIDEO || state.kind == FileKind.AUDIO) && file != null ->
                        PlayerBody(file)

                    // Reached only when the kind is not image or media, or when no local file
                    // exists.
                    state.text != null -> TextBody(state)

                    else -> Message(stringResource(R.string.files_viewer_unsupported))
                }
            }
        }
    }
}

@Composable
private fun Waiting(state: ViewerState) {
    val palette = LocalGlassPalette.current
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CircularProgressIndicator()
        // Once bytes are being copied, show the count, and the total when it is known.
        val total = state.entry.size
        // For example, a copied count of 0 shows the opening text. A count of 2048 with a size of
        // 10000 shows both figures. The same count with a size of null or 0 shows only the copied
        // figure.
        Text(
            if (state.copied <= 0L) {
                stringResource(R.string.files_viewer_opening)
            } else if (total != null && total > 0L) {
                stringResource(R.string.files_viewer_copying_of, formatBytes(state.copied), formatBytes(total))
            } else {
                stringResource(R.string.files_viewer_copying, formatBytes(state.copied))
            },
            style = MaterialTheme.typography.bodyMedium.copy(color = palette.ink3),
        )
    }
}

@Composable
private fun ImageBody(file: File) {
    // Coil loads the image from a file URI string, and Fit scales it down or up so the whole image
    // stays visible inside the card.
    Image(
        painter = rememberAsyncImagePainter(Uri.fromFile(file).toString()),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun PlayerBody(file: File) {
    val context = LocalContext.current
    // Keyed on the file, so a different file builds a fresh player. Playback starts on its own
    // once preparation finishes, because playWhenReady is set.
    val player = remember(file) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            prepare()
            playWhenReady = true
        }
    }
    // Keyed on the same player. The player is released when this composable leaves the screen or
    // when a new file replaces it, which frees its decoders.
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    // The factory attaches the remembered player to a PlayerView that fills the box and shows the
    // built-in playback controls.
    AndroidView(
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                this.player = player
                useController = true
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun TextBody(state: ViewerState) {
    val palette = LocalGlassPalette.current
    Column(Modifier.fillMaxSize()) {
        // The byte figure in this banner is a constant written here, not a value read from the
        // state.
        if (state.textTruncated) {
            Text(
                stringResource(R.string.files_viewer_truncated, formatBytes(131072L)),
                style = MaterialTheme.typography.bodySmall.copy(color = palette.ink4),
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        SelectionContainer {
            // Horizontal scrolling gives the text unbounded width, so long lines stay on one row
            // instead of wrapping. The selection container lets the user select and copy the text.
            // Because this body is reached only with non-null text, orEmpty just satisfies the
            // nullable type.
            Text(
                text = state.text.orEmpty(),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = palette.ink2,
                    fontFamily = FontFamily.Monospace,
                ),
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState()),
            )
        }
    }
}

@Composable
private fun Message(text: String) {
    val palette = LocalGlassPalette.current
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge.copy(color = palette.ink3),
        modifier = Modifier.fillMaxWidth().padding(24.dp),
    )
}

/**
 * The authority is the package name plus the suffix, so a package a.b gives a.b.openedfiles.
 * getUriForFile throws when the file lies outside the provider's configured paths, and runCatching
 * turns that into a silent return with no chooser shown.
 */
private fun openWith(context: android.content.Context, file: File, mimeType: String) {
    val uri = runCatching {
        FileProvider.getUriForFile(context, "${context.packageName}$PROVIDER_SUFFIX", file)
    }.getOrNull() ?: return
    // The read-URI grant lets the receiving app open the content URI without storage permission of
    // its own. The MIME type from the entry steers which apps the chooser lists.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mimeType)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser is titled with the file name. NEW_TASK lets the launch work from a context that
    // is not an Activity. Any failure from startActivity is swallowed, so the user sees no change
    // on screen.
    runCatching {
        context.startActivity(Intent.createChooser(intent, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Suffix appended to the package name to form the FileProvider authority. */
private const val PROVIDER_SUFFIX = ".openedfiles"

/**
 * A black scrim at 55 percent opacity dims the screen content behind the viewer card.
 */
private val SCRIM = Color.Black.copy(alpha = 0.55f)
