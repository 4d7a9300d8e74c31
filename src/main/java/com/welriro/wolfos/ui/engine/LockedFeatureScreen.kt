/*
 * Shows a locked-feature screen that keeps calling a caller-supplied poll callback and chooses one
 * of three layouts. Without a purchase URL, only the explanatory details appear in a narrow,
 * centred, scrolling column. With a URL, wide space shows the details and a QR panel side by side,
 * and narrower space stacks them in one scrolling column. LockedDetails draws the shared text
 * block for all three layouts.
 */
package com.welriro.wolfos.ui.engine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.welriro.wolfos.R
import com.welriro.wolfos.ui.root.QrPanel
import com.welriro.wolfos.ui.root.VinCard
import kotlinx.coroutines.delay

/**
 * Compared against the maxWidth left after the outer padding. For example, a 900dp window with no
 * insets leaves 900 - 32 = 868dp, which is at least 840, so the side-by-side layout is chosen.
 */
private val TWO_COLUMN_MIN_WIDTH = 840.dp
private val TWO_COLUMN_MAX_WIDTH = 1_400.dp
/**
 * Caps the width of the text-only column, which is used when there is no purchase URL.
 */
private val TEXT_MAX_WIDTH = 720.dp

@Composable
fun LockedFeatureScreen(
    vin: String?,
    buyUrl: String?,
    onPoll: () -> Unit,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    title: Int = R.string.engine_locked_title,
    body: Int = R.string.engine_locked_body,
    qrDescription: Int = R.string.engine_locked_qr_cd,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The polling loop runs for a long time, so it reads the latest onPoll through this state. A
    // new lambda from the caller is used without restarting the LaunchedEffect.
    val currentOnPoll by rememberUpdatedState(onPoll)

    // Poll every 15 seconds while the screen is at least started.
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle cancels the loop when the lifecycle falls below STARTED and starts it
        // again on return. Because the call comes before the delay, polling fires at once on every
        // resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                currentOnPoll()
                delay(15_000)
            }
        }
    }

    val layoutDirection = LocalLayoutDirection.current
    // Start and end insets are resolved for the current layout direction, so right-to-left layouts
    // swap them correctly. The fixed margins are then added on top.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(
                start = contentPadding.calculateStartPadding(layoutDirection) + 16.dp,
                top = contentPadding.calculateTopPadding() + 4.dp,
                end = contentPadding.calculateEndPadding(layoutDirection) + 16.dp,
                bottom = contentPadding.calculateBottomPadding() + 16.dp,
            ),
    ) {
        // The null URL check comes first, so width is ignored when there is nothing to scan.
        when {
            buyUrl == null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier
                        .widthIn(max = TEXT_MAX_WIDTH)
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                ) {
                    // canScan = false hides the body text, since no QR code is shown in this
                    // layout.
                    LockedDetails(vin, canScan = false, title = title, body = body)
                }
            }

            maxWidth >= TWO_COLUMN_MIN_WIDTH -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                modifier = Modifier
                    .widthIn(max = TWO_COLUMN_MAX_WIDTH)
                    .fillMaxHeight()
                    .padding(horizontal = 48.dp, vertical = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(64.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                    // The weights split the row width left after the horizontal padding and the
                    // gap. At the 1400dp cap: 1400 - 96 - 64 = 1240dp, giving about 713dp for the
                    // text and 527dp for the QR panel.
                    Box(
                        modifier = Modifier
                            .weight(1.15f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Only the text column scrolls, so long text cannot push the QR panel out
                        // of view.
                        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                            LockedDetails(vin, canScan = true, title = title, body = body)
                        }
                    }
                    // buyUrl is known to be non-null here because the first branch already handled
                    // null.
                    QrPanel(
                        text = buyUrl,
                        contentDescription = stringResource(qrDescription),
                        modifier = Modifier
                            .weight(0.85f)
                            .fillMaxHeight(),
                    )
            }
            }

            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(32.dp),
            ) {
                // Narrow layout: the details come first and the full-width QR panel follows inside
                // the same scroll.
                LockedDetails(vin, canScan = true, title = title, body = body)
                QrPanel(
                    text = buyUrl,
                    contentDescription = stringResource(qrDescription),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Renders a lock icon, the title, an optional body, an optional VIN card and a store hint, in that
 * order. Title and body are string resource ids.
 */
@Composable
private fun LockedDetails(vin: String?, canScan: Boolean, title: Int, body: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Icon(
            imageVector = Icons.Rounded.Lock,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                text = stringResource(title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineMedium,
            )
            // The body text appears only when a QR code accompanies it.
            if (canScan) {
                Text(
                    text = stringResource(body),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // The VIN card is omitted entirely when no VIN is known.
        vin?.let { VinCard(it) }
        // The store hint is shown in every layout, whether or not scanning is possible.
        Text(
            text = stringResource(R.string.engine_locked_store),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
