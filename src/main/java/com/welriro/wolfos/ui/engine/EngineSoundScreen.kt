package com.welriro.wolfos.ui.engine

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.SurroundSound
import androidx.compose.material.icons.rounded.Weekend
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.data.engine.Aspiration
import com.welriro.wolfos.data.engine.EngineCharacter
import com.welriro.wolfos.data.engine.EngineProfile
import com.welriro.wolfos.data.engine.EngineProfiles
import com.welriro.wolfos.data.engine.EngineSoundState
import com.welriro.wolfos.data.engine.EngineTelemetry
import com.welriro.wolfos.data.engine.FeedStatus
import com.welriro.wolfos.data.sound.OutsideState
import com.welriro.wolfos.data.sound.SpeakerRoute
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.components.ScreenActionStack
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.util.showToast
import kotlin.math.roundToInt

/**
 * The engine tab: the car being driven with its rev counter, start button and rev pad, the
 * character, the speakers and volume, the car's sound pack, and the garage of cars.
 */
@Composable
fun EngineSoundScreen(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    viewModel: EngineSoundViewModel = viewModel(factory = EngineSoundViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val telemetry by viewModel.telemetry.collectAsStateWithLifecycle()
    val feed by viewModel.feed.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var credits by remember { mutableStateOf(false) }

    LaunchedEffect(viewModel) { viewModel.packResults.collect(PackImportCollector(context)) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        viewModel.importPack(uris)
    }
    val onAddPack: () -> Unit = {
        val open = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        if (open.resolveActivity(context.packageManager) != null) picker.launch(arrayOf("audio/*", "application/zip"))
        else context.showToast(context.getString(R.string.engine_pack_no_picker))
    }

    ScreenActionStack(
        actions = listOf(
            StackAction(
                icon = Icons.Rounded.AudioFile,
                label = stringResource(R.string.engine_action_add_pack),
                onClick = onAddPack,
                enabled = !state.importing,
            ),
            StackAction(
                icon = Icons.Rounded.PowerSettingsNew,
                label = stringResource(R.string.engine_action_autostart),
                onClick = { viewModel.setAutoStart(!state.autoStart) },
                active = state.autoStart,
            ),
            StackAction(
                icon = Icons.Rounded.Info,
                label = stringResource(R.string.engine_action_credits),
                onClick = { credits = true },
            ),
        ),
    ) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(contentPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Cockpit(state, telemetry ?: EngineTelemetry(), feed, viewModel)
            CharacterCard(state.character, CockpitCharacterHandler(viewModel))
            SpeakersCard(state, SoundRouteHandler(viewModel), SoundVolumeHandler(viewModel))
            VoiceCard(state, viewModel, onAddPack)
            Garage(state, CockpitCarSelector(viewModel))
        }
    }

    if (credits) {
        AlertDialog(
            onDismissRequest = { credits = false },
            title = ComposableSingletons.creditsTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.engine_credits_body))
                    for (profile in EngineProfiles.ALL) {
                        CarPhotos.of(profile.id)?.let { Text("${profile.name}: ${it.credit}", style = MaterialTheme.typography.bodySmall) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { credits = false }, content = ComposableSingletons.closeLabel) },
        )
    }
}

/** The car being driven: photo, name, rev counter, feed status, start button and rev pad. */
@Composable
private fun Cockpit(
    state: EngineSoundState,
    telemetry: EngineTelemetry,
    feed: FeedStatus,
    viewModel: EngineSoundViewModel,
) {
    val p = LocalGlassPalette.current
    val profile = state.profile
    GlassCard(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CarPhotos.of(profile.id)?.let { photo ->
                    CarImage(photo.image, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)), sampleSize = 2)
                }
                Text(profile.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = p.ink)
                Text(
                    "${profile.engine} · ${stringResource(aspirationLabel(profile.aspiration))} · " +
                        stringResource(R.string.engine_hp, profile.horsepower),
                    style = MaterialTheme.typography.bodyMedium, color = p.ink2,
                )
                Text(stringResource(R.string.engine_redline, profile.redlineRpm.roundToInt()), style = MaterialTheme.typography.bodySmall, color = p.ink3)
                Signature(R.string.engine_sig_pitch, profile.pitch)
                Signature(R.string.engine_sig_crackle, profile.crackle)
                if (profile.turbocharged) Signature(R.string.engine_sig_turbo, profile.turboAmount)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ShiftLights(telemetry)
                Tachometer(telemetry, profile.turbocharged, Modifier.size(220.dp), arc = Color(profile.paint))
                Text(
                    stringResource(if (telemetry.cranking) R.string.engine_cranking else feedLabel(feed)),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (feed == FeedStatus.LIVE) p.ok else p.ink3,
                )
            }
        }
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Readout(R.string.engine_pedal, "${(telemetry.throttle * 100).roundToInt()}%")
            Readout(R.string.engine_kmh, if (telemetry.speedKmh.isNaN()) "—" else telemetry.speedKmh.roundToInt().toString())
            Readout(R.string.engine_power, stringResource(R.string.engine_hp, telemetry.horsepower))
            if (profile.turbocharged) Readout(R.string.engine_boost, "${(telemetry.boost * 100).roundToInt()}%")
        }
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Button(onClick = CockpitEngineToggle(viewModel)) {
                    Text(stringResource(if (state.running) R.string.engine_button_stop else R.string.engine_button_start))
                }
                Text(stringResource(R.string.engine_button_caption), style = MaterialTheme.typography.labelSmall, color = p.ink3)
            }
            RevPad(state.running, CockpitRevHandler(viewModel), Modifier.weight(1f).height(120.dp))
        }
    }
}

/** Touch and hold: the higher the finger, the more throttle. Only while the engine runs. */
@Composable
private fun RevPad(enabled: Boolean, onRev: (Float) -> Unit, modifier: Modifier) {
    val p = LocalGlassPalette.current
    val level = remember { mutableFloatStateOf(0f) }
    DisposableEffect(onRev) { RevPadDisposable(onRev) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(p.ink.copy(alpha = 0.05f))
            .border(1.dp, p.accent.copy(alpha = if (enabled) 0.5f else 0.15f), RoundedCornerShape(16.dp))
            .pointerInput(enabled, RevPadInput(enabled, onRev, level)),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Box(Modifier.fillMaxWidth().fillMaxHeight(level.floatValue).background(p.accent.copy(alpha = 0.35f)))
        Text(
            stringResource(if (enabled) R.string.engine_rev_pad else R.string.engine_rev_pad_off),
            modifier = Modifier.align(Alignment.Center),
            color = p.ink2,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun Readout(label: Int, value: String) {
    val p = LocalGlassPalette.current
    Column {
        Text(stringResource(label), style = MaterialTheme.typography.labelSmall, color = p.ink3)
        Text(value, style = MaterialTheme.typography.titleMedium, color = p.ink)
    }
}

/** A 0..1 trait of the car as a short bar. */
@Composable
private fun Signature(label: Int, amount: Float) {
    val p = LocalGlassPalette.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(label), style = MaterialTheme.typography.labelSmall, color = p.ink3, modifier = Modifier.width(72.dp))
        Box(Modifier.width(96.dp).height(5.dp).clip(RoundedCornerShape(3.dp)).background(p.ink.copy(alpha = 0.1f))) {
            Box(Modifier.fillMaxWidth(amount.coerceIn(0f, 1f)).height(5.dp).background(p.accent))
        }
    }
}

@Composable
private fun CharacterCard(character: EngineCharacter, onPick: (EngineCharacter) -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.engine_character), style = MaterialTheme.typography.titleSmall, color = LocalGlassPalette.current.ink2)
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (mode in EngineCharacter.entries) {
                val (title, body) = when (mode) {
                    EngineCharacter.STREET -> R.string.engine_character_street to R.string.engine_mode_street_body
                    EngineCharacter.SPORT -> R.string.engine_character_sport to R.string.engine_mode_sport_body
                    EngineCharacter.TRACK -> R.string.engine_character_track to R.string.engine_mode_track_body
                }
                RouteTile(
                    icon = null,
                    title = stringResource(title),
                    body = stringResource(body),
                    selected = mode == character,
                    onClick = { onPick(mode) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun SpeakersCard(state: EngineSoundState, onRoute: (SpeakerRoute) -> Unit, onVolume: (Float) -> Unit) {
    val p = LocalGlassPalette.current
    GlassCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.engine_speakers_title), style = MaterialTheme.typography.titleSmall, color = p.ink2)
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            RouteTile(Icons.Rounded.Weekend, stringResource(R.string.engine_route_inside), stringResource(R.string.engine_route_inside_body),
                state.route == SpeakerRoute.INSIDE, { onRoute(SpeakerRoute.INSIDE) }, Modifier.weight(1f))
            RouteTile(Icons.Rounded.Campaign, stringResource(R.string.engine_route_outside), stringResource(R.string.engine_route_outside_body),
                state.route == SpeakerRoute.OUTSIDE, { onRoute(SpeakerRoute.OUTSIDE) }, Modifier.weight(1f))
            RouteTile(Icons.Rounded.SurroundSound, stringResource(R.string.engine_route_both), stringResource(R.string.engine_route_both_body),
                state.route == SpeakerRoute.BOTH, { onRoute(SpeakerRoute.BOTH) }, Modifier.weight(1f))
        }
        if (state.route != SpeakerRoute.INSIDE) {
            val (label, color) = when {
                !state.running -> R.string.engine_outside_pending to p.ink3
                state.outside == OutsideState.ON -> R.string.engine_outside_on to p.ok
                state.outside == OutsideState.UNREACHABLE -> R.string.engine_outside_unreachable to p.warn
                else -> R.string.engine_outside_switching to p.ink3
            }
            Text(stringResource(label), modifier = Modifier.padding(top = 8.dp), color = color, style = MaterialTheme.typography.bodySmall)
        }
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.engine_volume), color = p.ink3, style = MaterialTheme.typography.labelLarge)
            // The stored volume moves only when the drag ends.
            var dragged by remember { mutableStateOf<Float?>(null) }
            Slider(
                value = dragged ?: state.volume,
                onValueChange = { dragged = it },
                onValueChangeFinished = { dragged?.let(onVolume); dragged = null },
                modifier = Modifier.weight(1f),
            )
            Text("${((dragged ?: state.volume) * 100).roundToInt()}%", color = p.ink2, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** The current car's voice: synthesised, or its imported recording. */
@Composable
private fun VoiceCard(state: EngineSoundState, viewModel: EngineSoundViewModel, onAddPack: () -> Unit) {
    val p = LocalGlassPalette.current
    val pack = state.packs[state.profileId]
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(if (state.playsRecording) R.string.engine_voice_recording else R.string.engine_voice_synth),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = p.ink2,
            )
            if (pack != null) {
                Switch(checked = state.playsRecording, onCheckedChange = { viewModel.setRecording(state.profileId, it) })
            }
        }
        when {
            state.importing -> Text(stringResource(R.string.engine_pack_importing), color = p.ink3, style = MaterialTheme.typography.bodySmall)
            pack != null -> Text(
                stringResource(R.string.engine_pack_info, pack.name, pack.loops, pack.minRpm, pack.maxRpm),
                color = p.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onAddPack, enabled = !state.importing) { Text(stringResource(R.string.engine_action_add_pack)) }
            if (pack != null) {
                OutlinedButton(onClick = { viewModel.removePack(state.profileId) }) { Text(stringResource(R.string.engine_action_remove_pack)) }
            }
        }
    }
}

/** Every car, two to a row; the one being driven is marked. */
@Composable
private fun Garage(state: EngineSoundState, onPick: (String) -> Unit) {
    val p = LocalGlassPalette.current
    GlassCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.engine_garage_title), style = MaterialTheme.typography.titleSmall, color = p.ink2)
        Text(stringResource(R.string.engine_garage_count, EngineProfiles.ALL.size), style = MaterialTheme.typography.bodySmall, color = p.ink3)
        Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (row in EngineProfiles.ALL.chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (profile in row) {
                        CarTile(profile, profile.id == state.profileId, profile.id in state.recorded && profile.id in state.packs,
                            { onPick(profile.id) }, Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun CarTile(profile: EngineProfile, selected: Boolean, recording: Boolean, onClick: () -> Unit, modifier: Modifier) {
    val p = LocalGlassPalette.current
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier
            .clip(shape)
            .background(if (selected) p.accent.copy(alpha = 0.16f) else p.ink.copy(alpha = 0.03f))
            .border(1.dp, if (selected) p.accent.copy(alpha = 0.6f) else p.ink.copy(alpha = 0.08f), shape)
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(96.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)).background(Color(profile.paint))) {
            CarPhotos.of(profile.id)?.let { CarImage(it.image, Modifier.fillMaxSize(), sampleSize = 4) }
        }
        Column(Modifier.weight(1f)) {
            Text(profile.name, style = MaterialTheme.typography.titleSmall, color = p.ink)
            Text(profile.engine, style = MaterialTheme.typography.bodySmall, color = p.ink3)
            if (recording) Text(stringResource(R.string.engine_badge_recording), style = MaterialTheme.typography.labelSmall, color = p.accentInk)
        }
    }
}

/** A selectable card: an optional icon, a title and a line of explanation. Shared with the Sounds tab. */
@Composable
internal fun RouteTile(
    icon: ImageVector?,
    title: String,
    body: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = LocalGlassPalette.current
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (selected) p.accent.copy(alpha = 0.16f) else p.ink.copy(alpha = 0.03f))
            .border(1.dp, if (selected) p.accent.copy(alpha = 0.6f) else p.ink.copy(alpha = 0.08f), shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (icon != null) Icon(icon, contentDescription = null, tint = if (selected) p.accentInk else p.ink3)
        Text(title, style = MaterialTheme.typography.titleSmall, color = if (selected) p.accentInk else p.ink)
        Text(body, style = MaterialTheme.typography.bodySmall, color = p.ink3)
    }
}

private fun aspirationLabel(aspiration: Aspiration): Int = when (aspiration) {
    Aspiration.NATURAL -> R.string.engine_aspiration_natural
    Aspiration.TURBO -> R.string.engine_aspiration_turbo
    Aspiration.TWIN_TURBO -> R.string.engine_aspiration_twin_turbo
    Aspiration.QUAD_TURBO -> R.string.engine_aspiration_quad_turbo
}

private fun feedLabel(feed: FeedStatus): Int = when (feed) {
    FeedStatus.OFF -> R.string.engine_feed_off
    FeedStatus.CONNECTING -> R.string.engine_feed_connecting
    FeedStatus.LIVE -> R.string.engine_feed_live
    FeedStatus.NO_PEDAL -> R.string.engine_feed_no_pedal
    FeedStatus.UNAVAILABLE -> R.string.engine_feed_unavailable
}
