package com.welriro.wolfos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AppLanguage
import com.welriro.wolfos.core.model.ClockFormat
import com.welriro.wolfos.core.model.DateDisplayFormat
import com.welriro.wolfos.core.model.FileIconSize
import com.welriro.wolfos.core.model.ThemeMode
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.gesture.SWIPE_FINGER_CHOICES
import com.welriro.wolfos.data.keeper.AutostartTest
import com.welriro.wolfos.data.keeper.AutostartVerdict
import com.welriro.wolfos.data.keeper.CarAppStart
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.components.SectionCaption
import com.welriro.wolfos.ui.components.SegmentedGroup
import com.welriro.wolfos.ui.files.FileIconSizePreview
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.util.label
import com.welriro.wolfos.ui.util.rememberDateTimeSample

import kotlin.math.roundToInt

/**
 * The Settings tab: appearance, header clock and date, screens and gestures, file icons,
 * autostart, the guide, contact and about. Every switch and picker writes through
 * [SettingsViewModel]; "Check for updates" goes through [UpdateViewModel], whose offer the
 * app's update popup shows.
 */
@Composable
fun SettingsScreen(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory),
    updateViewModel: UpdateViewModel = viewModel(factory = UpdateViewModel.Factory),
) {
    val keepRunning by viewModel.keepRunning.collectAsStateWithLifecycle()
    val bubble by viewModel.bubble.collectAsStateWithLifecycle()
    val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
    val uiMode by viewModel.uiMode.collectAsStateWithLifecycle()
    val language by viewModel.language.collectAsStateWithLifecycle()
    val clockVisible by viewModel.clockVisible.collectAsStateWithLifecycle()
    val dateVisible by viewModel.dateVisible.collectAsStateWithLifecycle()
    val clockFormat by viewModel.clockFormat.collectAsStateWithLifecycle()
    val dateFormat by viewModel.dateFormat.collectAsStateWithLifecycle()
    val screenSwipe by viewModel.screenSwipe.collectAsStateWithLifecycle()
    val screenSwipeFingers by viewModel.screenSwipeFingers.collectAsStateWithLifecycle()
    val wheelSkip by viewModel.wheelSkip.collectAsStateWithLifecycle()
    val fileIconSize by viewModel.fileIconSize.collectAsStateWithLifecycle()
    val autostart by viewModel.autostart.collectAsStateWithLifecycle()
    val update by updateViewModel.state.collectAsStateWithLifecycle()
    var guideOpen by rememberSaveable { mutableStateOf(false) }

    val layoutDirection = LocalLayoutDirection.current
    // The caller's padding is added to the page margins, as on the other tabs.
    val pageInsets = PaddingValues(
        start = contentPadding.calculateStartPadding(layoutDirection) + 20.dp,
        top = contentPadding.calculateTopPadding() + 16.dp,
        end = contentPadding.calculateEndPadding(layoutDirection) + 20.dp,
        bottom = contentPadding.calculateBottomPadding() + 24.dp,
    )
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(pageInsets),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                stringResource(R.string.tab_settings),
                style = MaterialTheme.typography.headlineMedium,
                color = LocalGlassPalette.current.ink,
            )
            Text(
                stringResource(R.string.settings_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = LocalGlassPalette.current.ink3,
            )
        }

        SettingsSection(stringResource(R.string.settings_theme)) {
            SegmentedGroup(
                options = ThemeMode.entries,
                selected = themeMode,
                onSelect = remember(viewModel) { ThemeModeSetter(viewModel) },
                labelOf = { it.label() },
                modifier = Modifier.fillMaxWidth(),
            )
            SectionCaption(stringResource(R.string.settings_ui_mode), Modifier.padding(top = 6.dp))
            SegmentedGroup(
                options = UiMode.entries,
                selected = uiMode,
                onSelect = remember(viewModel) { UiModeSetter(viewModel) },
                labelOf = { it.label() },
                modifier = Modifier.fillMaxWidth(),
            )
            SectionCaption(stringResource(R.string.settings_language), Modifier.padding(top = 6.dp))
            SegmentedGroup(
                options = AppLanguage.entries,
                selected = language,
                onSelect = remember(viewModel) { LanguageSetter(viewModel) },
                labelOf = { it.label() },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        SettingsSection(stringResource(R.string.settings_clock)) {
            SwitchRow(
                title = stringResource(R.string.settings_show_clock),
                checked = clockVisible,
                onCheckedChange = remember(viewModel) { ClockVisibilityToggle(viewModel) },
            )
            // Each format is offered by its name and a sample of now in that format.
            SegmentedGroup(
                options = ClockFormat.entries,
                selected = clockFormat,
                onSelect = remember(viewModel) { ClockFormatSetter(viewModel) },
                labelOf = { "${it.label()} · ${rememberDateTimeSample(it.pattern)}" },
                modifier = Modifier.fillMaxWidth(),
            )
            SwitchRow(
                title = stringResource(R.string.settings_show_date),
                checked = dateVisible,
                onCheckedChange = remember(viewModel) { DateVisibilityToggle(viewModel) },
            )
            SegmentedGroup(
                options = DateDisplayFormat.entries,
                selected = dateFormat,
                onSelect = remember(viewModel) { DateFormatSetter(viewModel) },
                labelOf = { rememberDateTimeSample(it.pattern) },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        SettingsSection(stringResource(R.string.settings_screens)) {
            SwitchRow(
                title = stringResource(R.string.settings_screen_swipe),
                body = stringResource(R.string.settings_screen_swipe_body),
                checked = screenSwipe,
                onCheckedChange = remember(viewModel) { ScreenSwipeToggle(viewModel) },
            )
            SectionCaption(stringResource(R.string.settings_screen_swipe_fingers))
            SegmentedGroup(
                options = SWIPE_FINGER_CHOICES,
                selected = screenSwipeFingers,
                onSelect = remember(viewModel) { ScreenSwipeFingersSetter(viewModel) },
                labelOf = { pluralStringResource(R.plurals.settings_screen_swipe_finger_count, it, it) },
                modifier = Modifier.fillMaxWidth(),
            )
            SwitchRow(
                title = stringResource(R.string.settings_bubble),
                body = stringResource(R.string.settings_bubble_body),
                checked = bubble,
                onCheckedChange = remember(viewModel) { BubbleToggle(viewModel) },
            )
            SwitchRow(
                title = stringResource(R.string.settings_keep_running),
                body = stringResource(R.string.settings_keep_running_body),
                checked = keepRunning,
                onCheckedChange = remember(viewModel) { KeepRunningToggle(viewModel) },
            )
        }

        SettingsSection(stringResource(R.string.settings_wheel)) {
            SwitchRow(
                title = stringResource(R.string.settings_wheel_skip),
                body = stringResource(R.string.settings_wheel_skip_body),
                checked = wheelSkip,
                onCheckedChange = remember(viewModel) { WheelSkipToggle(viewModel) },
            )
        }

        SettingsSection(stringResource(R.string.settings_files)) {
            FileIconSizeSetting(fileIconSize, onChange = viewModel::setFileIconSize)
        }

        SettingsSection(stringResource(R.string.settings_autostart)) {
            AutostartSetting(autostart, onTest = remember(viewModel) { AutostartTestAction(viewModel) })
        }

        SettingsSection(stringResource(R.string.settings_guide)) {
            Text(
                stringResource(R.string.settings_guide_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FilledTonalButton(onClick = { guideOpen = true }) {
                Icon(Icons.Rounded.MenuBook, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.settings_guide_open))
            }
        }

        ContactSection()

        SettingsSection(stringResource(R.string.settings_about)) {
            AboutSetting(
                version = updateViewModel.currentVersionName,
                state = update,
                onCheck = remember(updateViewModel) { AboutCheckUpdate(updateViewModel) },
            )
        }
    }

    if (guideOpen) GuideDialog(onDismiss = { guideOpen = false })
}

/** One titled glass card of the settings page. */
@Composable
internal fun SettingsSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.widthIn(max = SECTION_MAX_WIDTH), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionCaption(title)
        GlassCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
        }
    }
}

/** A title, an optional [body] and a switch; the whole row toggles. */
@Composable
private fun SwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    body: String? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).padding(end = 16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            if (body != null) {
                Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The row takes the taps, so the switch only shows the state.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The file icon size slider, 36 to 128 dp, with a preview of the file grid. The value is
 * written when the drag ends; until then the preview follows the finger.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FileIconSizeSetting(size: FileIconSize, onChange: (FileIconSize) -> Unit) {
    var dragging by remember { mutableStateOf<Float?>(null) }
    val shown = dragging?.let { FileIconSize.of(it.roundToInt()) } ?: size
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.settings_file_icon_size),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )
        Text(
            stringResource(R.string.file_icon_size_dp, shown.iconDp),
            style = MaterialTheme.typography.bodyMedium,
            color = LocalGlassPalette.current.accentInk,
        )
    }
    Slider(
        value = dragging ?: size.iconDp.toFloat(),
        onValueChange = { dragging = it },
        onValueChangeFinished = {
            dragging?.let { onChange(FileIconSize.of(it.roundToInt())) }
            dragging = null
        },
        valueRange = FileIconSize.MIN_DP.toFloat()..FileIconSize.MAX_DP.toFloat(),
        // Slider track without the stop indicator
        track = { sliderState: SliderState ->
            SliderDefaults.Track(sliderState = sliderState, drawStopIndicator = null)
        },
    )
    SectionCaption(stringResource(R.string.settings_preview))
    FileIconSizePreview(shown, Modifier.fillMaxWidth())
}

/**
 * The autostart verdict of the last drive and the state of the last test, with "Allow" (the
 * car's app start screen) and "Test".
 */
@Composable
private fun AutostartSetting(autostart: AutostartUi, onTest: () -> Unit) {
    val palette = LocalGlassPalette.current
    val context = LocalContext.current
    val (verdictRes, verdictColor) = when (autostart.verdict) {
        AutostartVerdict.STARTED_WITH_CAR -> R.string.settings_autostart_started to palette.ok
        AutostartVerdict.DID_NOT_START -> R.string.settings_autostart_blocked to palette.crit
        AutostartVerdict.UNKNOWN -> R.string.settings_autostart_unknown to palette.ink3
    }
    Text(stringResource(verdictRes), style = MaterialTheme.typography.bodyLarge, color = verdictColor)
    val testRes = when (autostart.test) {
        AutostartTest.NONE -> null
        AutostartTest.RUNNING -> R.string.settings_autostart_test_running
        AutostartTest.ALLOWED -> R.string.settings_autostart_test_allowed
        AutostartTest.BLOCKED -> R.string.settings_autostart_test_blocked
    }
    if (testRes != null) {
        Text(stringResource(testRes), style = MaterialTheme.typography.bodyMedium, color = palette.ink2)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Button(onClick = { CarAppStart.open(context) }) {
            Text(stringResource(R.string.settings_autostart_allow))
        }
        OutlinedButton(onClick = onTest) {
            Text(stringResource(R.string.settings_autostart_test))
        }
    }
}

/** About text, this build's version and the update check with its outcome. */
@Composable
private fun AboutSetting(version: String, state: UpdateUiState, onCheck: () -> Unit) {
    val palette = LocalGlassPalette.current
    Text(
        stringResource(R.string.about_body),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.update_current_version),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(version, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = onCheck) {
            Text(stringResource(R.string.update_check))
        }
        val outcome: Pair<String, androidx.compose.ui.graphics.Color>? = when (state) {
            UpdateUiState.UpToDate -> stringResource(R.string.update_up_to_date) to palette.ok
            is UpdateUiState.Available -> (
                state.release.versionName?.let { stringResource(R.string.update_available_title, it) }
                    ?: stringResource(R.string.update_available_title_unknown)
                ) to palette.accentInk
            is UpdateUiState.CheckFailed ->
                listOfNotNull(stringResource(state.messageRes), state.detail).joinToString(": ") to palette.crit
            else -> null
        }
        outcome?.let { (text, color) -> Text(text, style = MaterialTheme.typography.bodyMedium, color = color) }
    }
}

private val SECTION_MAX_WIDTH = 760.dp

/** Named class for the keep-running switch. */
private class KeepRunningToggle(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * The switch state goes through unchanged; nothing is filtered or compared here.
     */
    override fun invoke(enabled: Boolean) = viewModel.setKeepRunning(enabled)
}

/** Named class for the bubble switch. */
private class BubbleToggle(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * The switch state goes through unchanged; nothing is filtered or compared here.
     */
    override fun invoke(enabled: Boolean) = viewModel.setBubble(enabled)
}

/** Named class for the theme-mode picker. */
private class ThemeModeSetter(
    private val viewModel: SettingsViewModel,
) : (ThemeMode) -> Unit {
    /**
     * The mode goes through as is, with no check against the current theme.
     */
    override fun invoke(mode: ThemeMode) = viewModel.setThemeMode(mode)
}

/** Named class for the interface style picker — passes the chosen [UiMode] to the view model. */
private class UiModeSetter(
    private val viewModel: SettingsViewModel,
) : (UiMode) -> Unit {
    /**
     * The chosen mode goes through as is; picking the current one still calls through.
     */
    override fun invoke(mode: UiMode) = viewModel.setUiMode(mode)
}

/** Named class for the language picker. */
private class LanguageSetter(
    private val viewModel: SettingsViewModel,
) : (AppLanguage) -> Unit {
    /**
     * The language goes through as is, with no check against the active one.
     */
    override fun invoke(language: AppLanguage) = viewModel.setLanguage(language)
}

/** Named class for the clock visibility switch. */
private class ClockVisibilityToggle(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * The switch state goes through unchanged; nothing is filtered or compared here.
     */
    override fun invoke(visible: Boolean) = viewModel.setClockVisible(visible)
}

/** Named class: passes the chosen clock format to the view model. */
private class ClockFormatSetter(
    private val viewModel: SettingsViewModel,
) : (ClockFormat) -> Unit {
    /**
     * The chosen format goes through as is; picking the current one still calls through.
     */
    override fun invoke(format: ClockFormat) = viewModel.setClockFormat(format)
}

/** Named class for the date visibility switch. */
private class DateVisibilityToggle(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * The switch state goes through unchanged; nothing is filtered or compared here.
     */
    override fun invoke(visible: Boolean) = viewModel.setDateVisible(visible)
}

/** Named class: passes the chosen date format to the view model. */
private class DateFormatSetter(
    private val viewModel: SettingsViewModel,
) : (DateDisplayFormat) -> Unit {
    /**
     * The chosen format goes through as is; picking the current one still calls through.
     */
    override fun invoke(format: DateDisplayFormat) = viewModel.setDateFormat(format)
}

/** Named class for the screen swipe switch. */
private class ScreenSwipeToggle(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * Both on and off go straight through; nothing is filtered here.
     */
    override fun invoke(enabled: Boolean) = viewModel.setScreenSwipe(enabled)
}

/** Named class for the screen-swipe finger-count choice. */
private class ScreenSwipeFingersSetter(
    private val viewModel: SettingsViewModel,
) : (Int) -> Unit {
    /**
     * There is no range check here, so zero or negative counts are passed on.
     */
    override fun invoke(fingers: Int) = viewModel.setScreenSwipeFingers(fingers)
}

/** Named class for the wheel skip switch. */
private class WheelSkipToggle(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * The switch state goes through unchanged; nothing is filtered or compared here.
     */
    override fun invoke(enabled: Boolean) = viewModel.setWheelSkip(enabled)
}

/** Named class for the autostart test action. */
private class AutostartTestAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    /**
     * Every call runs the test again; nothing here stops repeat taps.
     */
    override fun invoke() = viewModel.testAutostart()
}

/** Named class for the About section's update check. */
private class AboutCheckUpdate(
    private val viewModel: UpdateViewModel,
) : () -> Unit {
    /**
     * Each call starts a new check; nothing here stops a repeat while one is running.
     */
    override fun invoke() = viewModel.check()
}
