/*
 * Compose UI that shows a car display mirror, lets the user choose a display and relays touches to
 * the view model. MirroringsScreen collects the view model's state flows, opens the mirror when
 * the screen starts and closes it when it stops. It then shows either a live feed or a status
 * card. The feed is drawn by the engine into a SurfaceView, or as the latest bitmap frame. Touches
 * go to viewModel.onTouch through injectedTouches in both feed paths and in the held card.
 * SurfaceMirrorView also reports surface size changes and destruction so the view model knows
 * where to render.
 */
package com.welriro.wolfos.ui.mirrorings

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Airplay
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.LayersClear
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.ui.components.ActionChip
import com.welriro.wolfos.ui.components.GlassSurface
import com.welriro.wolfos.ui.components.ScreenActionStack
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.components.StatusPill
import com.welriro.wolfos.ui.components.injectedTouches
import com.welriro.wolfos.ui.mirrorings.components.ClusterGauges
import com.welriro.wolfos.ui.mirrorings.components.DisplayChip
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.util.UiMessageEffect

/**
 * Mirroring screen: shows the selected car display, lets the user pick a
 * display from a row of chips, and relays touch events while mirroring.
 */
@Composable
fun MirroringsScreen(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    viewModel: MirroringsViewModel = viewModel(factory = MirroringsViewModel.Factory),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values freeze in the background and refresh on return.
    val displays by viewModel.displays.collectAsStateWithLifecycle()
    val selected by viewModel.selectedDisplay.collectAsStateWithLifecycle()
    val active by viewModel.isMirroring.collectAsStateWithLifecycle()
    val status by viewModel.status.collectAsStateWithLifecycle()
    val frame by viewModel.frame.collectAsStateWithLifecycle()
    val cluster by viewModel.clusterStatus.collectAsStateWithLifecycle()
    val clearing by viewModel.clearing.collectAsStateWithLifecycle()
    val projectionKit = viewModel.engine // kept in a local to access `rendersToSurface`
    UiMessageEffect(viewModel.messages)

    // Opens the mirror while the screen is started, closes it on stop
    LifecycleStartEffect(Unit) {
        // The Unit key keeps recomposition from restarting the effect. open runs on every
        // ON_START. close runs on ON_STOP and also when the screen leaves composition, so each
        // open is paired with a close.
        viewModel.open()
        onStopOrDispose { viewModel.close() }
    }

    // Let the view model react whenever the display list changes
    LaunchedEffect(displays) { viewModel.onDisplaysChanged() }

    // In surface mode the feed appears as soon as mirroring is active, before any frame exists. In
    // bitmap mode it needs a frame. For example, active with rendersToSurface false and frame null
    // gives false, so the card shows LoadingState instead.
    val showingFeed = active && (projectionKit.rendersToSurface || frame != null)
    val pal = LocalGlassPalette.current
    val actions = listOf(
        StackAction(
            icon = Icons.Rounded.Cast,
            label = stringResource(R.string.stack_mirror),
            onClick = {
                when {
                    // Branch order matters. An active mirror is always closed first, a HELD one is
                    // woken rather than reopened, and any other status opens. The button is
                    // disabled until a display is selected.
                    active -> viewModel.close()
                    status == MirrorStatus.HELD -> viewModel.wake()
                    else -> viewModel.open()
                }
            },
            active = active,
            enabled = selected != null,
        ),
    )
    ScreenActionStack(actions = actions, modifier = modifier) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding),
    ) {
        // selected is a delegated property and cannot be smart-cast. The local copy lets the null
        // checks below narrow it to CarDisplay.
        val target = selected
        if (showingFeed) {
            // Live feed on a black background
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.Black),
            ) {
                // If surface mode is on but no display is selected, this falls through to the
                // frame branch. If frame is also null, the black box stays empty.
                if (projectionKit.rendersToSurface && target != null) {
                    // Keyed by display id, so switching displays builds a new SurfaceView. The old
                    // surface is destroyed (onSurfaceDestroyed), and the new one reports its own size
                    // through surfaceChanged.
                    key(target.displayId) {
                        SurfaceMirrorView(
                            display = target,
                            viewModel = viewModel,
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // Gauges are overlaid only in the surface path, and only while cluster
                            // status is non-null. The bitmap path shows none.
                            cluster?.let { ClusterGauges(it) }
                        }
                    }
                } else if (frame != null) {
                    // frame is a delegated property, so the null check above does not smart-cast
                    // it. The !! reads the state again and relies on it being unchanged within
                    // this composition.
                    MirrorSurface(
                        frame = frame!!,
                        viewModel = viewModel,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        } else {
            // Loading, held, error and idle states in a framed card
            GlassSurface(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // active comes first, so an active mirror without a feed yet shows the spinner
                    // whatever the status is.
                    when {
                        active -> LoadingState()
                        status == MirrorStatus.HELD -> MessageState(
                            icon = Icons.Rounded.TouchApp,
                            text = stringResource(R.string.mirroring_held),
                            modifier = target?.let {
                                // In the held state the card itself takes touches, mapped to the
                                // selected display's size. Without a selected display it gets a
                                // plain Modifier and touches are not relayed. coerceAtLeast(1)
                                // turns a 0×0 display into 1×1.
                                Modifier.injectedTouches(
                                    it.widthPx.coerceAtLeast(1),
                                    it.heightPx.coerceAtLeast(1),
                                    false,
                                    viewModel::onTouch,
                                )
                            } ?: Modifier,
                        )

                        // Each remaining status gets its own icon and text. Any status not listed
                        // falls to the placeholder in the else branch.
                        status == MirrorStatus.NEEDS_PRIVILEGE -> MessageState(
                            icon = Icons.Filled.Lock,
                            text = stringResource(R.string.mirroring_needs_privilege),
                        )

                        status == MirrorStatus.CANNOT_CAPTURE -> MessageState(
                            icon = Icons.Filled.Warning,
                            text = stringResource(R.string.mirroring_cannot_capture),
                        )

                        else -> MessageState(
                            icon = Icons.Filled.Airplay,
                            text = stringResource(R.string.mirroring_placeholder),
                        )
                    }
                }
            }
        }
        // Display chips, clear action and live/off status pill
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the chip row only the width left after the clear chip and pill. It
            // scrolls horizontally when the chips overflow, so the trailing controls stay visible.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is matched by displayId, so a newer CarDisplay object with the same id
                // stays highlighted after the list refreshes.
                displays.forEach { display ->
                    DisplayChip(
                        display = display,
                        selected = display.displayId == selected?.displayId,
                        onClick = { viewModel.selectDisplay(display) },
                    )
                }
            }
            // Clear action, shown once a display is selected
            if (target != null) {
                // Disabled while the view model's clearing flag is true, and shown only when a
                // display is selected.
                ActionChip(
                    icon = Icons.Rounded.LayersClear,
                    contentDescription = stringResource(R.string.stack_mirror_clear),
                    onClick = viewModel::clearScreen,
                    modifier = Modifier.padding(start = 12.dp),
                    enabled = !clearing,
                )
            }
            // The pill shows during a feed or a hold. HELD wins over a feed: if both hold, live is
            // false and the pill reads off in ink3. Fill and border are the same tone at 10% and
            // 24% alpha.
            if (showingFeed || status == MirrorStatus.HELD) {
                val live = status != MirrorStatus.HELD
                val tone = if (live) pal.ok else pal.ink3
                StatusPill(
                    label = stringResource(
                        if (live) R.string.mirroring_live else R.string.mirroring_off,
                    ),
                    color = tone,
                    dotColor = tone,
                    fillColor = tone.copy(alpha = 0.10f),
                    borderColor = tone.copy(alpha = 0.24f),
                    modifier = Modifier.padding(start = 12.dp),
                    pulsing = false,
                )
            }
        }
    }
    }
}

/**
 * Software-frame mirror view: the last received [frame], with touch injection.
 */
@Composable
private fun MirrorSurface(
    frame: ImageBitmap,
    viewModel: MirroringsViewModel,
    modifier: Modifier = Modifier,
) {
    // Touch mapping uses the frame bitmap's own pixel size, not the car display's size. This path
    // passes true as the third injectedTouches argument, where the other two pass false.
    val description = stringResource(R.string.mirroring_preview_cd)
    Image(
        bitmap = frame,
        contentDescription = description,
        modifier = modifier.injectedTouches(
            frame.width,
            frame.height,
            true,
            viewModel::onTouch,
        ),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Hosts a [SurfaceView] for the engine to render into, with touch injection
 * and an [overlay] drawn above the video.
 */
@Composable
private fun SurfaceMirrorView(
    display: CarDisplay,
    viewModel: MirroringsViewModel,
    modifier: Modifier = Modifier,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    // Sizes are floored at 1 because aspectRatio needs a positive ratio. For example, 1920×720
    // gives about 2.67, and a reported height of 0 becomes 1920/1 instead of a division by zero.
    val width = display.widthPx.coerceAtLeast(1)
    val height = display.heightPx.coerceAtLeast(1)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The video area keeps the car display's aspect ratio
        Box(
            modifier = Modifier
                .aspectRatio(width.toFloat() / height.toFloat())
                .clip(RoundedCornerShape(16.dp)),
        ) {
            // The factory runs once per composition of this view, and there is no update block.
            // Later changes to display or viewModel do not reach the existing SurfaceView; only
            // the key on displayId in the caller builds a new one.
            AndroidView(
                factory = { ctx ->
                    SurfaceView(ctx).apply {
                        holder.addCallback(object : SurfaceHolder.Callback {
                            // Left empty because surfaceChanged always follows creation with the
                            // actual width and height, and that is where the surface is handed
                            // over.
                            override fun surfaceCreated(holder: SurfaceHolder) {
                            }

                            override fun surfaceChanged(
                                holder: SurfaceHolder,
                                format: Int,
                                width: Int,
                                height: Int,
                            ) {
                                // Runs after creation and again on every size or format change, so
                                // onSurfaceChanged can be called repeatedly for the same surface.
                                viewModel.onSurfaceChanged(holder.surface, width, height)
                            }

                            override fun surfaceDestroyed(holder: SurfaceHolder) {
                                // Passes the holder's surface, the same object earlier given to
                                // onSurfaceChanged, so the view model stops rendering into it
                                // before it becomes invalid.
                                viewModel.onSurfaceDestroyed(holder.surface)
                            }
                        })
                    }
                },
                modifier = Modifier.fillMaxSize().injectedTouches(
                    width,
                    height,
                    false,
                    viewModel::onTouch,
                ),
            )
            // Drawn after the AndroidView inside the same clipped, aspect-ratio box, so the
            // overlay sits above the video and shares its rounded corners.
            overlay()
        }
    }
}

/**
 * Shown while mirroring is active but no feed is visible yet: in bitmap mode before the first
 * frame, or in surface mode without a selected display.
 */
@Composable
private fun LoadingState() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.mirroring_connecting),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
private fun MessageState(
    icon: ImageVector,
    text: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied after fillMaxSize, so a touch modifier such as the held
    // state's covers the whole card area, not just the icon and text.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
