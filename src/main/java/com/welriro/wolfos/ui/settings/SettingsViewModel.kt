package com.welriro.wolfos.ui.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.core.model.AppLanguage
import com.welriro.wolfos.core.model.ClockFormat
import com.welriro.wolfos.core.model.DateDisplayFormat
import com.welriro.wolfos.core.model.FileIconSize
import com.welriro.wolfos.core.model.ThemeMode
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.keeper.AutostartStatus
import com.welriro.wolfos.data.keeper.AutostartTest
import com.welriro.wolfos.data.keeper.AutostartVerdict
import com.welriro.wolfos.data.keeper.KeeperController
import com.welriro.wolfos.data.settings.SettingsRepository
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The Settings screen's view model: exposes the settings and writes them
 * through [SettingsRepository]. Most current values are exposed as
 * eagerly started [StateFlow]s.
 */
class SettingsViewModel(
    private val settingsRepository: SettingsRepository,
    private val keeper: KeeperController,
) : ViewModel() {

    /** The keep-running setting. */
    val keepRunning: StateFlow<Boolean> = settingsRepository.keepRunning
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Auto-start decision and self-test outcome, combined. While a test is
     * RUNNING the flow ticks every second so the status re-derives from
     * the wall clock.
     */
    val autostart: StateFlow<AutostartUi> = settingsRepository.bootRecord
        .flatMapLatest { record ->
            flow {
                /**
                 * Re-emits every second only while the test is RUNNING, so the outcome can move on
                 * with no new boot record. A new record cancels this loop through flatMapLatest.
                 */
                while (true) {
                    // The time is read on each pass, because the test outcome is worked out from
                    // the start and receive timestamps against now.
                    val now = System.currentTimeMillis()
                    val test = AutostartStatus.testOutcome(
                        record.testStartedAt,
                        record.testReceivedAt,
                        now,
                    )
                    // A missing or unrecognised verdict string maps to UNKNOWN; runCatching stops
                    // valueOf's IllegalArgumentException from ending the flow.
                    val verdict = record.verdict
                        ?.let { raw -> runCatching { AutostartVerdict.valueOf(raw) }.getOrNull() }
                        ?: AutostartVerdict.UNKNOWN
                    emit(AutostartUi(verdict, test))
                    // Any outcome other than RUNNING ends the flow, and stateIn keeps that last
                    // value until the next record arrives.
                    if (test != AutostartTest.RUNNING) break
                    delay(1_000)
                }
            }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(SUBSCRIPTION_TIMEOUT_MS),
            AutostartUi(),
        )

    /** The appearance mode. */
    val themeMode: StateFlow<ThemeMode> = settingsRepository.themeMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)

    /** The UI mode. */
    val uiMode: StateFlow<UiMode> = settingsRepository.uiMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiMode.PROFESSIONAL)

    /** Whether the home-screen clock is visible. */
    val clockVisible: StateFlow<Boolean> = settingsRepository.clockVisible
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Whether the home-screen date is visible. */
    val dateVisible: StateFlow<Boolean> = settingsRepository.dateVisible
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Whether the bubble feature is enabled. */
    val bubble: StateFlow<Boolean> = settingsRepository.bubble
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Whether the screen-swipe gesture is enabled. */
    val screenSwipe: StateFlow<Boolean> = settingsRepository.screenSwipe
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Whether wheel skip is enabled. */
    val wheelSkip: StateFlow<Boolean> = settingsRepository.wheelSkip
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Number of fingers for the screen-swipe gesture. */
    val screenSwipeFingers: StateFlow<Int> = settingsRepository.screenSwipeFingers
        .stateIn(viewModelScope, SharingStarted.Eagerly, 2)

    /** Clock display format. */
    val clockFormat: StateFlow<ClockFormat> = settingsRepository.clockFormat
        .stateIn(viewModelScope, SharingStarted.Eagerly, ClockFormat.HOUR_24)

    /** Date display format. */
    val dateFormat: StateFlow<DateDisplayFormat> = settingsRepository.dateFormat
        .stateIn(viewModelScope, SharingStarted.Eagerly, DateDisplayFormat.NUMERIC_DAY_FIRST)

    /** Size of the file icons. */
    val fileIconSize: StateFlow<FileIconSize> = settingsRepository.fileIconSize
        .stateIn(viewModelScope, SharingStarted.Eagerly, FileIconSize.DEFAULT)

    // The live application locale, initialised synchronously from AppCompat.
    private val _language = MutableStateFlow(resolveCurrentLanguage())

    /** The app UI language, driven by the per-app locale. */
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    /** Starts an autostart self-test through the keeper. */
    fun testAutostart() {
        // Fire-and-forget: the result is not returned here and only shows up through the boot
        // record in autostart.
        viewModelScope.launch { keeper.testAutostart() }
    }

    /**
     * Each setter writes asynchronously. The matching StateFlow changes only when the repository
     * flow emits, not when this call returns.
     */
    fun setKeepRunning(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setKeepRunning(enabled) }
    }

    fun setBubble(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setBubble(enabled) }
    }

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch { settingsRepository.setThemeMode(mode) }
    }

    fun setUiMode(mode: UiMode) {
        viewModelScope.launch { settingsRepository.setUiMode(mode) }
    }

    fun setClockVisible(visible: Boolean) {
        viewModelScope.launch { settingsRepository.setClockVisible(visible) }
    }

    fun setScreenSwipe(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setScreenSwipe(enabled) }
    }

    fun setWheelSkip(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setWheelSkip(enabled) }
    }

    /**
     * The count is passed on unchecked; any range rule is left to the repository.
     */
    fun setScreenSwipeFingers(count: Int) {
        viewModelScope.launch { settingsRepository.setScreenSwipeFingers(count) }
    }

    fun setDateVisible(visible: Boolean) {
        viewModelScope.launch { settingsRepository.setDateVisible(visible) }
    }

    fun setClockFormat(format: ClockFormat) {
        viewModelScope.launch { settingsRepository.setClockFormat(format) }
    }

    fun setDateFormat(format: DateDisplayFormat) {
        viewModelScope.launch { settingsRepository.setDateFormat(format) }
    }

    fun setFileIconSize(size: FileIconSize) {
        viewModelScope.launch { settingsRepository.setFileIconSize(size) }
    }

    /**
     * Apply [language] to the whole app via the per-app locale.
     */
    fun setLanguage(language: AppLanguage) {
        // The flow is set before the locale is applied, so subscribers see the new language even
        // if applying it rebuilds the UI.
        _language.value = language
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language.tag))
    }

    private fun resolveCurrentLanguage(): AppLanguage {
        // An empty list means no per-app locale is set. Its tag string is then blank, and the
        // system default language is used instead. A non-empty list is passed through as the whole
        // comma-separated tag string.
        val tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        return AppLanguage.fromTag(tags.ifBlank { Locale.getDefault().language })
    }

    companion object {
        /** Keep upstream flows alive across a brief navigation away and back. */
        private const val SUBSCRIPTION_TIMEOUT_MS = 5_000L

        /** Manual DI: the settings repository AND the keeper client come from the container. */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            // The view model is built from the application-wide container, so all instances share
            // the same repository and keeper.
            initializer {
                // The application must be an AppLauncherApplication; any other Application class
                // fails this cast at creation.
                val container =
                    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                        as AppLauncherApplication).container
                SettingsViewModel(
                    settingsRepository = container.settingsRepository,
                    keeper = container.keeperController,
                )
            }
        }
    }
}
