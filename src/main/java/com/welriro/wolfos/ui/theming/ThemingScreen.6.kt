package com.welriro.wolfos.ui.theming

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.BiasAbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.core.model.LampHue

/** Fixed height of the lamp hue slider. */
private val LAMP_CONTROL_HEIGHT = 44.dp

/** Visible width of the thumb handle on the hue slider. */
private val HUE_THUMB_WIDTH = 40.dp

/** Colour stops of the hue slider's track, from left to right. */
private val LAMP_HUE_TRACK = listOf(
    Color(0xFF8E24FF), Color(0xFF2A6CFF), Color(0xFF00B4C8), Color(0xFF2EC24A),
    Color(0xFFFFD83A), Color(0xFFFF8A1E), Color(0xFFFF2A2A), Color(0xFFFF2A2A),
)

/**
 * Shows step 1 when step is null, without calling onChange, and keeps the last local value if step
 * later becomes null.
 */
@Composable
fun LampHueSlider(
    step: Int?,
    enabled: Boolean,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // stepValue: discrete 1..127 for the given lamp.
    val stepValue = remember { mutableIntStateOf(step ?: 1) }
    // Keep local state synchronized with external changes.
    LaunchedEffect(step) { if (step != null) stepValue.value = step }
    // Lets the pointerInput blocks, keyed only on enabled, call the newest onChange without
    // restarting gesture detection.
    val latestOnChange = rememberUpdatedState(onChange)
    val trackShape = RoundedCornerShape(12.dp)
    val thumbShape = RoundedCornerShape(10.dp)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(LAMP_CONTROL_HEIGHT)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(trackShape)
            // Rainbow fills the entire track.
            .background(Brush.horizontalGradient(LAMP_HUE_TRACK))
            .pointerInput(enabled) {
                // When disabled, the block returns at once, so no taps register; a change of
                // enabled restarts it.
                if (enabled) {
                    detectTapGestures { offset ->
                        stepValue.value = stepAt(offset.x, size.width)
                        latestOnChange.value(stepValue.value)
                    }
                }
            }
            .pointerInput(enabled) {
                if (enabled) {
                    // The step is only reported once the drag ends.
                    detectHorizontalDragGestures(
                        onDragEnd = { latestOnChange.value(stepValue.value) },
                    ) { change, _ ->
                        change.consume()
                        // Only local state changes while dragging; onChange fires from onDragEnd.
                        stepValue.value = stepAt(change.position.x, size.width)
                    }
                }
            },
    ) {
        // Thumb handle indicating the current hue position.
        // fraction: map step 1..127 to 0..1, then compute align = -1 + 2 * fraction.
        val hueFraction = (stepValue.value - 1) / 126f
        // Step 1 gives -1 (left edge), 64 gives 0 (centre) and 127 gives 1. Absolute bias keeps
        // the thumb matching the gradient in right-to-left layouts.
        val align = hueFraction * 2f - 1f
        Box(
            modifier = Modifier
                .align(BiasAbsoluteAlignment(horizontalBias = align, verticalBias = 0f))
                .width(HUE_THUMB_WIDTH)
                .fillMaxHeight()
                .padding(vertical = 3.dp)
                .clip(thumbShape)
                .background(LampHue.colorForStep(stepValue.value))
                .border(3.dp, Color.White, thumbShape),
        )
    }
}

/** Map a x position to a discrete hueStep 1..127. */
private fun stepAt(x: Float, width: Int): Int {
    // A zero width yields NaN below; NaN.toInt() is 0, so the result is step 1.
    val clampedX = x.coerceIn(0f, width.toFloat())
    val fraction = clampedX / width.toFloat()
    // With MAX_STEP 127, x at half the width gives 1 + (0.5 * 126).toInt() = 64.
    val raw = 1 + (fraction * (LampHue.MAX_STEP - 1)).toInt()
    // A fraction of exactly 1 already gives MAX_STEP; this clamp only guards the range.
    return raw.coerceIn(1, LampHue.MAX_STEP)
}
