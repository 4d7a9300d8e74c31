package com.welriro.wolfos.ui.engine

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.welriro.wolfos.R
import com.welriro.wolfos.data.engine.EngineTelemetry
import com.welriro.wolfos.ui.dashboard.components.monoFamily
import com.welriro.wolfos.ui.dashboard.components.monoLabel
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/** Where the dial's arc starts and how far it sweeps, in degrees. */
private const val START_DEG = 135f
/**
 * Compose measures angles clockwise from three o'clock, so the dial runs from lower left over the
 * top to lower right (135° + 270° = 405°, i.e. 45°), leaving a 90° gap at the bottom.
 */
private const val SWEEP_DEG = 270f

/** Rev counter: an arc with a red zone from the redline to the end of the scale, a tick every
 *  500 rpm with labels in thousands, an optional inner boost arc for turbocharged engines, and the
 *  gear letter over the rpm number in the middle. With the engine off the rpm reads `—`. */
@Composable
fun Tachometer(
    telemetry: EngineTelemetry,
    turbocharged: Boolean,
    modifier: Modifier = Modifier,
    arc: Color = LocalGlassPalette.current.accent,
) {
    val p = LocalGlassPalette.current
    val textMeasurer = rememberTextMeasurer()

    // The scale ends one thousand above the redline rounded up to a whole thousand, so the red
    // zone always has room on the dial.
    val scaleMax = 1_000f + ceil(telemetry.redlineRpm / 1_000f) * 1_000f
    val labelStep = if (scaleMax > 12_000f) 2 else 1 // label every second thousand on long scales

    val trackColor = p.ink.copy(alpha = 0.07f)
    val tickColor = p.ink.copy(alpha = 0.55f)
    val redZoneColor = p.crit
    val centerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.86f)

    // The labels around the arc are in thousands of rpm.
    val labelStyle = remember(p) {
        TextStyle(
            color = p.ink2,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = monoFamily,
            fontFeatureSettings = "tnum",
        )
    }

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // Under 300 dp the labels around the arc are left out; the ring, the letter and the
        // number stay.
        val compact = maxWidth < 300.dp
        val useText = compact.not()

        Canvas(modifier = Modifier.fillMaxSize()) {
            val diameterPx = size.minDimension
            // Sizes scale with the smaller side. At 400 px the stroke is 18 px and the radius 182
            // px, so the backing disc (radius + stroke = 200) just fills the canvas.
            val stroke = diameterPx * 0.045f
            // The ring leaves one stroke of margin to the edge of the canvas.
            val radius = diameterPx / 2f - stroke
            val cx = size.width / 2f
            val cy = size.height / 2f
            val center = Offset(cx, cy)
            val topLeft = Offset(cx - radius, cy - radius)
            val arcSize = Size(radius * 2f, radius * 2f)

            fun rpmToAngle(rpm: Float): Float =
                START_DEG + (rpm / scaleMax) * SWEEP_DEG

            // Backing disc behind the ring.
            drawCircle(color = centerColor, radius = radius + stroke, center = center)

            // Track of the full scale.
            drawArc(
                color = trackColor,
                startAngle = START_DEG,
                sweepAngle = SWEEP_DEG,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )

            // The red zone: from the redline to the end of the scale.
            val redStartRpm = telemetry.redlineRpm
            // Redline 6500 with scale 8000 starts at 135 + 219.4 = 354.4° and sweeps 50.6°. Butt
            // caps keep the band from spilling half a stroke past the redline angle.
            drawArc(
                color = redZoneColor.copy(alpha = 0.35f),
                startAngle = rpmToAngle(redStartRpm),
                sweepAngle = (1f - redStartRpm / scaleMax) * SWEEP_DEG,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Butt),
            )

            // The value arc and the needle are measured against the whole scale, so they agree
            // with the ticks.
            val rpmFraction = (telemetry.rpm / scaleMax).coerceIn(0f, 1f)
            // Because the fraction is clamped, rpm above the scale pins the arc and needle at the
            // end, and negative rpm pins them at the start.
            val valueSweep = SWEEP_DEG * rpmFraction
            // Skip the value arc when it would be too short to see. Its colour turns towards crit
            // over the last 20% below the redline.
            if (rpmFraction > 0.002f) {
                // The colour blend runs from 0 at 80% of the redline to 1 at the redline. Redline
                // 6500 and 5850 rpm give 0.9, so half way to crit; at or past the redline it is
                // fully crit.
                drawArc(
                    color = lerpColor(arc, p.crit, ((telemetry.rpm / telemetry.redlineRpm - 0.80f) / 0.20f).coerceIn(0f, 1f)),
                    startAngle = START_DEG,
                    sweepAngle = valueSweep,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }

            // A tick every 500 rpm; every thousand is longer and labelled. Ticks from the redline
            // on are red.
            val redlineRpm = telemetry.redlineRpm
            // scaleMax is always a whole thousand, so this division is exact. At 8000 it gives 16,
            // and the inclusive loop draws 17 ticks with the last on the end of the scale.
            val tickCount = (scaleMax / 500f).toInt()
            for (i in 0..tickCount) {
                val tickRpm = i * 500f
                // This is the same mapping as rpmToAngle, so ticks, red zone and needle line up.
                val deg = tickRpm * SWEEP_DEG / scaleMax + START_DEG
                val rad = Math.toRadians(deg.toDouble())
                val long = i % 2 == 0
                val outerR = radius - stroke * 1.1f
                val innerR = outerR - stroke * (if (long) 1.1f else 0.55f)
                // A tick exactly at the redline counts as red.
                val inRedZone = tickRpm >= redlineRpm
                val mark = if (inRedZone) redZoneColor else tickColor
                drawLine(
                    color = mark,
                    start = Offset(cx + cos(rad).toFloat() * innerR, cy + sin(rad).toFloat() * innerR),
                    end = Offset(cx + cos(rad).toFloat() * outerR, cy + sin(rad).toFloat() * outerR),
                    strokeWidth = stroke * (if (long) 0.22f else 0.14f),
                    cap = StrokeCap.Round,
                )
                // Only even ticks are long, so this is the whole thousand. Tick 14 is 7000 rpm and
                // is labelled "7".
                val label = i / 2 // ticks step 500 rpm — digits step a thousand rpm
                // With labelStep 2 only 0, 2, 4 … are printed. The long tick is still drawn for
                // the odd thousands.
                if (long && label % labelStep == 0 && useText) {
                    val result = textMeasurer.measure(
                        text = label.toString(),
                        style = labelStyle.copy(color = if (inRedZone) redZoneColor else p.ink2),
                    )
                    val textR = innerR - stroke * 1.4f
                    drawText(
                        result,
                        topLeft = Offset(
                            cx + cos(rad).toFloat() * textR - result.size.width / 2f,
                            cy + sin(rad).toFloat() * textR - result.size.height / 2f,
                        ),
                    )
                }
            }

            // Boost: a second, inner arc filled by the turbo boost, clamped to 0..1.
            if (turbocharged) {
                val innerRadius = radius * 0.6f
                // 200° + 140° ends at 340°, so the boost arc is centred on straight up (270°)
                // inside the main ring.
                val innerStart = 200f
                val innerSweep = 140f
                val innerTopLeft = Offset(cx - innerRadius, cy - innerRadius)
                val innerSize = Size(innerRadius * 2f, innerRadius * 2f)
                drawArc(
                    color = trackColor,
                    startAngle = innerStart,
                    sweepAngle = innerSweep,
                    useCenter = false,
                    topLeft = innerTopLeft,
                    size = innerSize,
                    style = Stroke(width = stroke * 0.35f, cap = StrokeCap.Round),
                )
                // Boost at or below 0.01 leaves only the track. Above 1 the arc stops at the full
                // 140°.
                if (telemetry.boost > 0.01f) {
                    drawArc(
                        color = p.ok,
                        startAngle = innerStart,
                        sweepAngle = telemetry.boost.coerceIn(0f, 1f) * innerSweep,
                        useCenter = false,
                        topLeft = innerTopLeft,
                        size = innerSize,
                        style = Stroke(width = stroke * 0.35f, cap = StrokeCap.Round),
                    )
                }
            }

            // The needle uses the clamped sweep, so it never leaves the scale.
            val needleAngle = valueSweep + START_DEG
            drawNeedle(
                center = center,
                length = radius - stroke * 1.6f,
                degrees = needleAngle,
                color = arc,
                stroke = stroke,
            )
        }

        // Gear letter, rpm number and unit in the middle of the dial.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val gearGlyph = gearGlyph(telemetry.gear)
            Text(
                text = gearGlyph,
                style = MaterialTheme.typography.displayLarge.copy(
                    color = if (telemetry.running) p.ink else p.ink4,
                    fontSize = if (compact) 54.sp else 84.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = monoFamily,
                    lineHeight = if (compact) 54.sp else 84.sp,
                ),
            )
            Text(
                text = if (telemetry.running) {
                    // Negative rpm while running shows as 0.
                    telemetry.rpm.toInt().coerceAtLeast(0).toString()
                } else {
                    "—"
                },
                style = MaterialTheme.typography.headlineSmall.copy(
                    color = p.ink2,
                    fontWeight = FontWeight.Medium,
                    fontFamily = monoFamily,
                    fontFeatureSettings = "tnum",
                    letterSpacing = (-0.02).em,
                ),
            )
            Text(
                text = stringResource(R.string.engine_rpm).uppercase(),
                modifier = Modifier.padding(top = 2.dp),
                style = monoLabel.copy(color = p.ink3),
            )
        }
    }
}

/** The gear as shown on the dial: P, R, N or the gear number. */
fun gearGlyph(gear: Int): String = when (gear) {
    -2 -> "P"
    -1 -> "R"
    0 -> "N"
    else -> gear.toString()
}

/** Fractions of the redline at which the first and the last shift light come on. */
private const val LIGHTS_FROM = 0.72f
private const val LIGHTS_TO = 0.96f
private const val LIGHTS = 6

/** Shift lights: green, amber and red in turn as rpm nears the redline; all red at the redline. */
@Composable
fun ShiftLights(telemetry: EngineTelemetry, modifier: Modifier = Modifier) {
    val p = LocalGlassPalette.current
    // With the engine off no light comes on.
    val fraction = if (telemetry.running) telemetry.rpm / telemetry.redlineRpm else 0f
    // Past 0.96 every light is already lit, so the only effect of this flag is to turn all of them
    // red.
    val atRedline = fraction >= 0.995f

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (i in 0 until LIGHTS) {
            // Thresholds are spread evenly from LIGHTS_FROM to LIGHTS_TO of the redline.
            val threshold = LIGHTS_FROM + (LIGHTS_TO - LIGHTS_FROM) * i / (LIGHTS - 1)
            val lit = fraction >= threshold || atRedline
            val stageColor = when {
                // At the redline every light turns red.
                atRedline -> p.crit
                // Lights 0–1 are ok, 2–3 warn and 4–5 crit until the redline.
                i < 2 -> p.ok
                i < 4 -> p.warn
                else -> p.crit
            }
            Box(
                modifier = Modifier
                    .size(13.dp)
                    .clip(CircleShape)
                    .background(
                        if (lit) stageColor
                        else p.ink.copy(alpha = 0.08f),
                    ),
            )
        }
    }
}

/**
 * Each channel, alpha included, is blended linearly. t is expected in 0..1, and the only caller
 * clamps it.
 */
private fun lerpColor(a: Color, b: Color, t: Float): Color = Color(
    red = a.red + (b.red - a.red) * t,
    green = a.green + (b.green - a.green) * t,
    blue = a.blue + (b.blue - a.blue) * t,
    alpha = a.alpha + (b.alpha - a.alpha) * t,
)

private fun DrawScope.drawNeedle(
    center: Offset,
    length: Float,
    degrees: Float,
    color: Color,
    stroke: Float,
) {
    val rad = Math.toRadians(degrees.toDouble())
    // Only the outer 28% of the length is drawn, from 72% to 100%, so the needle stays clear of
    // the gear letter and rpm number in the middle.
    val tail = length * 0.72f
    val end = Offset(
        center.x + cos(rad).toFloat() * length,
        center.y + sin(rad).toFloat() * length,
    )
    val start = Offset(
        center.x + cos(rad).toFloat() * tail,
        center.y + sin(rad).toFloat() * tail,
    )
    // Soft halo under the needle
    drawLine(
        color = color.copy(alpha = 0.25f),
        start = start,
        end = end,
        strokeWidth = stroke * 0.9f,
        cap = StrokeCap.Round,
    )
    // Needle core
    drawLine(
        color = color,
        start = start,
        end = end,
        strokeWidth = stroke * 0.32f,
        cap = StrokeCap.Round,
    )
}
