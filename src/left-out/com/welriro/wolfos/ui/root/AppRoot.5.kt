/*
 * Draws a full-height, fixed-width navigation rail on a translucent glass surface. It stacks a
 * brand mark that selects APPS, one button per Destination value and a split button. The caller
 * owns the current destination, the locked set and the split state, and receives clicks through
 * onSelect and onOpenSplit. The only state the rail keeps is its scroll position, which feeds two
 * animated alphas for the shading overlays.
 */
package com.welriro.wolfos.ui.root

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.ui.components.GlassSurface
import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette

// ===========================================================================
//  RailNav — floating glass destination rail
// ===========================================================================

@Composable
private fun RailNav(
    destination: Destination,
    onSelect: (Destination) -> Unit,
    splitOpen: Boolean,
    onOpenSplit: () -> Unit,
    locked: Set<Destination>,
    modifier: Modifier = Modifier,
) {
    val shapes = LocalAppShapes.current
    val palette = LocalGlassPalette.current
    // Remembered across recompositions and shared by verticalScroll and both shade checks. value
    // runs from 0 at the top to maxValue at the bottom, and maxValue is 0 when everything fits.
    val scroll = rememberScrollState()
    // Edge shading that hints the rail can scroll in either direction; invisible when the
    // whole rail fits.
    val shadeAbove by animateFloatAsState(
        if (scroll.value > 0) 1f else 0f, label = "railShadeAbove",
    )
    // Example: with maxValue 120 and value 40, both shades animate to 1; at value 120 only the top
    // one stays.
    val shadeBelow by animateFloatAsState(
        if (scroll.value < scroll.maxValue) 1f else 0f, label = "railShadeBelow",
    )

    // A zero radius gives square corners. The rail colour is tinted down to 72% alpha so content
    // behind it shows through.
    GlassSurface(
        modifier = modifier
            .fillMaxHeight()
            .width(shapes.railWidth),
        shape = RoundedCornerShape(0.dp),
        tint = palette.rail.copy(alpha = 0.72f),
        borderColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f),
    ) {
        // The Box lets the two shade overlays be aligned over the scrolling column; being declared
        // after it, they draw on top.
        Box (modifier = Modifier.fillMaxSize()) {
            // Padding comes after verticalScroll, so it sits inside the scrolled content and moves
            // with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The title at the very top is the return-to-home control.
                BrandMark(modifier = Modifier.clickable { onSelect(Destination.APPS) })

                Spacer(Modifier.height(4.dp))

                // Button order follows the enum's declaration order. Locked items are not filtered
                // out; each one still gets a button and a click handler, with only the flag passed
                // along.
                Destination.values().forEach { item ->
                    DestinationButton(
                        destination = item,
                        selected = item == destination,
                        locked = item in locked,
                        onClick = { onSelect(item) },
                    )
                }

                Spacer(Modifier.height(4.dp))

                // This reports through onOpenSplit, not onSelect, so opening the split view does
                // not change the selected destination.
                SplitButton(selected = splitOpen, onClick = onOpenSplit)
            }

            // Subtle top/bottom shade that brightens only when there's more to scroll that way.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(14.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = shadeAbove), Color.Transparent),
                        ),
                    ),
            )
            // The gradient order is reversed here so the darkest edge sits at the bottom.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(14.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = shadeBelow)),
                        ),
                    ),
            )
        }
    }
}
