package com.welriro.wolfos.ui.root

import android.content.ClipData
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.welriro.wolfos.R
import com.welriro.wolfos.data.license.CheckFailure
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.components.StatusPill
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date
import kotlin.math.min

/**
 * How long the copy button shows its confirmation icon and text before it reverts, counted from
 * the moment the VIN reached the clipboard.
 */
private const val COPIED_CONFIRMATION_MS = 2_000L
/**
 * Width of one VIN character in em that the font-size formula in VinCard assumes; multiplied by 17
 * characters it gives the width of the whole VIN per unit of font size, so 17 × 0.72 = 12.24 em.
 */
private const val VIN_EM_PER_CHAR = 0.72F
/**
 * Width breakpoint: at or above this value VinPage puts details and QR side by side, below it they
 * stack.
 */
private val TWO_COLUMN_MIN_WIDTH = 840.dp
/**
 * Caps the two-column row so very wide screens centre it instead of stretching the columns.
 */
private val TWO_COLUMN_MAX_WIDTH = 1500.dp
private val QR_MAX_SIZE = 420.dp
/**
 * Upper bound for the VIN text; the width-based size in VinCard never exceeds it.
 */
private val VIN_MAX_FONT_SIZE = 48.sp
private val VIN_LETTER_SPACING = 0.06.em

/**
 * Full-screen gate for the license and VIN verification states. The locked page shows the VIN,
 * its check status and a QR code of it; wide displays use side-by-side columns instead of
 * stretching the page.
 */
@Composable
internal fun VerificationGate(
    state: VerificationState,
    buyAddress: String,
    onRecheck: () -> Unit,
    onAutoRecheck: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Forces left-to-right layout for the whole gate, so under right-to-left locales the VIN reads
    // in order, the details stay on the left and the QR stays on the right, and CenterStart aligns
    // to the left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Surface(
            modifier = modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Starting and Unlocked both show the plain spinner page; only Locked and NoVin get
            // real content and the auto-recheck loop below.
            when (state) {
                VerificationState.Starting, VerificationState.Unlocked -> StartingPage()
                is VerificationState.NoVin -> NoVinPage(state, onRecheck)
                is VerificationState.Locked -> VinPage(state, buyAddress, onRecheck)
            }
        }
    }

    // While this gate is visible, auto-recheck only while the lifecycle is at least STARTED.
    if (state is VerificationState.Locked || state is VerificationState.NoVin) {
        // Reading the lifecycle from the composition ties the loop to the owner of this screen,
        // which is the lifecycle repeatOnLifecycle watches.
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // The loop always calls the newest callback without restarting when the caller passes a
        // new lambda.
        val currentRecheck by rememberUpdatedState(onAutoRecheck)
        // Keyed only on the lifecycle, so a switch between Locked and NoVin keeps the same loop
        // and timer. Leaving both states drops this branch from composition and cancels the loop.
        LaunchedEffect(lifecycle) {
            // The block is cancelled when the lifecycle drops below STARTED and relaunched on
            // return, so the delay starts again from zero. The first automatic recheck always
            // comes one full interval after the screen becomes visible, never at once.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    delay(VerificationViewModel.RECHECK_INTERVAL_MS)
                    currentRecheck()
                }
            }
        }
    }
}

@Composable
private fun StartingPage() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(
            text = stringResource(R.string.verify_starting),
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun NoVinPage(state: VerificationState.NoVin, onRetry: () -> Unit) {
    // The outer Box centres the content, and the scroll keeps the button reachable on screens too
    // short for the whole column.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Rounded.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.error,
            )
            Text(
                text = stringResource(R.string.verify_no_vin_title),
                modifier = Modifier.padding(top = 24.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            // The support address is formatted into the body and then found again in that text by
            // emphasised, so the address in the resource is what gets highlighted.
            val supportEmail = stringResource(R.string.support_email)
            Text(
                text = emphasised(
                    text = stringResource(R.string.verify_no_vin_body, supportEmail),
                    part = supportEmail,
                ),
                modifier = Modifier
                    .padding(top = 12.dp)
                    .widthIn(max = 620.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            // While a read is in progress the retry button is replaced by a spinner, so no new
            // read can be started from this page until reading turns false.
            if (state.reading) {
                CircularProgressIndicator(modifier = Modifier.padding(top = 32.dp))
                Text(
                    text = stringResource(R.string.verify_reading_vin),
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Button(onClick = onRetry, modifier = Modifier.padding(top = 32.dp)) {
                    Text(stringResource(R.string.verify_retry))
                }
            }
        }
    }
}

@Composable
private fun VinPage(state: VerificationState.Locked, buyAddress: String, onRecheck: () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, a 900 dp wide window takes the two-column branch and a 600 dp one takes the
        // stacked branch.
        if (maxWidth >= TWO_COLUMN_MIN_WIDTH) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Row(
                    modifier = Modifier
                        .widthIn(max = TWO_COLUMN_MAX_WIDTH)
                        .fillMaxHeight()
                        .padding(horizontal = 64.dp, vertical = 40.dp),
                    horizontalArrangement = Arrangement.spacedBy(64.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weights split the row width left after padding and spacing. At the 1500
                    // dp cap that is 1500 − 128 − 64 = 1308 dp, so the details get about 752 dp
                    // and the QR panel about 556 dp.
                    Box(
                        modifier = Modifier
                            .weight(1.15F)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Only the details column scrolls in this layout; the QR panel keeps its
                        // place beside it.
                        Column(Modifier.verticalScroll(rememberScrollState())) {
                            VinDetails(state, buyAddress, onRecheck)
                        }
                    }

                    QrPanel(
                        text = state.vin,
                        contentDescription = stringResource(R.string.verify_qr_cd),
                        modifier = Modifier
                            .weight(0.85F)
                            .fillMaxHeight(),
                    )
                }
            }
        } else {
            // In the narrow layout the whole page scrolls as one column, with the details above
            // the QR panel.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.spacedBy(32.dp),
            ) {
                VinDetails(state, buyAddress, onRecheck)
                QrPanel(
                    text = state.vin,
                    contentDescription = stringResource(R.string.verify_qr_cd),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

@Composable
private fun VinDetails(
    state: VerificationState.Locked,
    buyAddress: String,
    onRecheck: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Icon(
            imageVector = Icons.Rounded.Lock,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary,
        )

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                text = stringResource(R.string.verify_title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineMedium,
            )
            // Both branches return an AnnotatedString. An empty buyAddress selects the text
            // without a site, and passing an empty part there makes emphasised add no style.
            Text(
                text = if (buyAddress.isNotEmpty()) {
                    emphasised(
                        text = stringResource(R.string.verify_body, buyAddress),
                        part = buyAddress,
                    )
                } else {
                    emphasised(
                        text = stringResource(R.string.verify_body_no_site),
                        part = "",
                    )
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        VinCard(state.vin)
        CheckStatus(state)

        // Disabled while a check runs, so the button cannot start a second recheck; the label
        // swaps to a small spinner with the checking text.
        Button(onClick = onRecheck, enabled = !state.checking) {
            if (state.checking) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(18.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    strokeWidth = 2.dp,
                )
                Text(stringResource(R.string.verify_checking))
            } else {
                Icon(
                    imageVector = Icons.Rounded.Refresh,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 8.dp),
                )
                Text(stringResource(R.string.verify_check_again))
            }
        }
    }
}

@Composable
fun VinCard(vin: String) {
    val palette = LocalGlassPalette.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Set only after the clipboard write completes; drives the check icon and the copied label.
    val copied = remember { mutableStateOf(false) }
    // Keyed on the flag: when it turns true the effect waits and resets it, which relaunches the
    // effect with false, and that does nothing. Tapping again while it is still true writes the
    // same value, so the key does not change and the timer is not extended.
    LaunchedEffect(copied.value) {
        if (copied.value) {
            delay(COPIED_CONFIRMATION_MS)
            copied.value = false
        }
    }
    GlassCard(Modifier.fillMaxWidth(), 20.dp) {
        Text(
            text = stringResource(R.string.verify_vin_label),
            color = palette.ink3,
            style = MaterialTheme.typography.labelLarge,
        )
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            // A VIN has 17 characters; shrink the text so all of them fit the available width.
            val fontSize = with(LocalDensity.current) {
                // Width-based size in pixels, capped by the maximum. At 300 dp wide and density 2:
                // 600 px / 12.24 ≈ 49 px, below the 96 px cap at font scale 1, so about 24.5 sp.
                // At 1000 dp the quotient is about 163 px, so the cap of 48 sp applies. The
                // formula assumes 17 characters; longer text stays on one unwrapped line.
                min(
                    VIN_MAX_FONT_SIZE.toPx(),
                    maxWidth.toPx() / (17 * VIN_EM_PER_CHAR),
                ).toSp()
            }
            Text(
                text = vin,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = VIN_LETTER_SPACING,
                softWrap = false,
                maxLines = 1,
            )
        }
        FilledTonalButton(
            onClick = {
                scope.launch {
                    // setClipEntry suspends, so it runs in the remembered scope, and the
                    // confirmation is set only after it returns.
                    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("VIN", vin)))
                    copied.value = true
                }
            },
            modifier = Modifier.padding(top = 12.dp),
        ) {
            Icon(
                imageVector = if (copied.value) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(18.dp),
            )
            Text(
                stringResource(
                    if (copied.value) R.string.verify_copied else R.string.verify_copy,
                ),
            )
        }
    }
}

@Composable
private fun CheckStatus(state: VerificationState.Locked) {
    val palette = LocalGlassPalette.current
    val neutral = MaterialTheme.colorScheme.onSurfaceVariant
    // Order matters: a running check wins over every status, so NotConfigured during a check still
    // shows the checking label. The else case covers NotConfigured and CouldNotCheck with the
    // error colour.
    val (label, color) = when {
        state.checking -> stringResource(R.string.verify_checking) to palette.accentInk
        state.status is LockedStatus.FirstCheck ->
            stringResource(R.string.verify_waiting) to neutral
        state.status is LockedStatus.NotActivated ->
            stringResource(R.string.verify_not_active) to palette.warn
        else -> stringResource(R.string.verify_error) to palette.crit
    }
    // An exhaustive match, so a new LockedStatus or CheckFailure subtype must be handled here.
    // FirstCheck has no body, and Server and BadAnswer share one message.
    val body = when (val status = state.status) {
        LockedStatus.FirstCheck -> null
        LockedStatus.NotActivated -> stringResource(R.string.verify_not_active_body)
        LockedStatus.NotConfigured -> stringResource(R.string.verify_not_configured)
        is LockedStatus.CouldNotCheck -> when (status.failure) {
            is CheckFailure.Network -> stringResource(R.string.verify_error_network)
            is CheckFailure.Server,
            is CheckFailure.BadAnswer -> stringResource(R.string.verify_error_server)
        }
    }
    // Extra technical detail appears only for CouldNotCheck, and is null when the failure carries
    // nothing to show.
    val failureDetail = (state.status as? LockedStatus.CouldNotCheck)?.failure?.let(::failureDetail)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fill and ring are the status colour at 10% and 24% alpha; the dot appears only while
            // checking.
            StatusPill(
                label = label,
                dotColor = color,
                color = color,
                fillColor = color.copy(alpha = 0.10F),
                borderColor = color.copy(alpha = 0.24F),
                showDot = state.checking,
            )
            // Without a recorded check time the time text is omitted; the value is read as epoch
            // milliseconds through Date.
            state.lastCheckedAt?.let { timestamp ->
                val context = LocalContext.current
                // getTimeFormat follows the device's 12/24-hour setting. The formatted string is
                // cached until the timestamp or context changes.
                val time = remember(timestamp, context) {
                    DateFormat.getTimeFormat(context).format(Date(timestamp))
                }
                Text(
                    text = stringResource(R.string.verify_last_checked, time),
                    color = palette.ink3,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (body != null) {
            Text(
                text = body,
                color = neutral,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The detail is capped at two lines in monospace so long server messages do not push the
        // layout.
        if (failureDetail != null) {
            Text(
                text = failureDetail,
                color = palette.ink3,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                maxLines = 2,
            )
        }
    }
}

@Composable
fun QrPanel(
    text: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A white, padded, rounded backing sits behind the code whatever the theme colours are.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White)
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The code encodes the same text that VinCard shows, and is limited to QR_MAX_SIZE.
            QrCodeImage(
                text = text,
                contentDescription = contentDescription,
                maxSize = QR_MAX_SIZE,
            )
        }
        Text(
            text = stringResource(R.string.verify_qr_caption),
            modifier = Modifier.padding(top = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun emphasised(text: String, part: String): AnnotatedString = buildAnnotatedString {
    append(text)
    val start = if (part.isEmpty()) -1 else text.indexOf(part)
    if (start >= 0) {
        addStyle(
            style = SpanStyle(
                color = LocalGlassPalette.current.accentInk,
                fontWeight = FontWeight.SemiBold,
            ),
            start = start,
            end = start + part.length,
        )
    }
}

/**
 * Builds the small detail line. For Server, null parts are dropped, so status 503, no code and
 * message "busy" give "HTTP 503 · busy". Network and BadAnswer pass their detail through, and it
 * may be null.
 */
private fun failureDetail(failure: CheckFailure): String? = when (failure) {
    is CheckFailure.Network -> failure.detail
    is CheckFailure.Server -> listOfNotNull("HTTP ${failure.status}", failure.code, failure.message)
        .joinToString(" · ")
    is CheckFailure.BadAnswer -> failure.detail
}
