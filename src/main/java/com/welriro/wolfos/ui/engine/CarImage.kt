package com.welriro.wolfos.ui.engine

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The car photo for the UI.
 *
 * The decode runs off the main thread through [CarBitmaps]'s cache, so reopening reuses the
 * decoded bitmap instead of decoding it again.
 */
@Composable
fun CarImage(
    image: Int,
    modifier: Modifier = Modifier,
    sampleSize: Int = 1,
    alignment: Alignment = Alignment.Center,
) {
    // Read during composition; the IO block below only captures it.
    val resources = LocalContext.current.resources
    // Synchronous first frame when already warm — no flash of the photo's absence on re-entry.
    val bitmap by remember(image, sampleSize) {
        // Keyed on image and sampleSize, so a change restarts from a fresh cache lookup and the
        // previous photo is not shown.
        mutableStateOf(CarBitmaps.cached(image, sampleSize))
    }.also { holder ->
        LaunchedEffect(image, sampleSize) {
            // Skips the IO hop when the first frame already found the bitmap in the cache.
            if (holder.value == null) {
                // A null result leaves the holder empty. Nothing is drawn, and no retry happens
                // until the keys change or the composable re-enters.
                holder.value = withContext(Dispatchers.IO) {
                    CarBitmaps.load(resources, image, sampleSize)
                }
            }
        }
    }
    val loaded = bitmap ?: return   // nothing is drawn until the photo has loaded

    Image(
        bitmap = loaded,
        contentDescription = null,
        modifier = modifier,
        alignment = alignment,
        contentScale = ContentScale.Crop,
    )
}
