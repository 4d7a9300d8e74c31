package com.welriro.wolfos.data.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.welriro.wolfos.core.model.CachedLicense
import com.welriro.wolfos.core.model.ClockFormat
import com.welriro.wolfos.core.model.DateDisplayFormat
import com.welriro.wolfos.core.model.FileIconSize
import com.welriro.wolfos.core.model.ThemeAccent
import com.welriro.wolfos.core.model.ThemeMode
import com.welriro.wolfos.core.model.ThemePalette
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.gesture.SWIPE_FINGER_CHOICES
import com.welriro.wolfos.data.split.SplitSession
import com.welriro.wolfos.data.update.UpdateSnooze
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Settings store (DataStore) for the app's preferences: theme, header clock and date, gestures,
 * bubble, boot record, license and update snooze.
 */
class SettingsRepository(private val context: Context) {

    /**
     * An unknown stored name, for example after an enum constant is renamed, makes valueOf throw;
     * runCatching turns that into the default instead of failing the flow.
     */
    val themeMode: Flow<ThemeMode> =
        context.settingsDataStore.data.map { prefs ->
            prefs[themeKey]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.DARK
        }

    val uiMode: Flow<UiMode> =
        context.settingsDataStore.data.map { prefs ->
            prefs[uiModeKey]?.let { runCatching { UiMode.valueOf(it) }.getOrNull() } ?: UiMode.IMMERSIVE
        }

    /**
     * Defaults to false, so a fresh install starts with setup not yet done.
     */
    val setupCompleted: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[setupCompletedKey] ?: false }

    /**
     * Clock and date default to visible when nothing is stored.
     */
    val clockVisible: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[clockVisibleKey] ?: true }

    val dateVisible: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[dateVisibleKey] ?: true }

    val clockFormat: Flow<ClockFormat> =
        context.settingsDataStore.data.map { prefs ->
            prefs[clockFormatKey]?.let { runCatching { ClockFormat.valueOf(it) }.getOrNull() } ?: ClockFormat.H24
        }

    val palette: Flow<ThemePalette> =
        context.settingsDataStore.data.map { prefs ->
            prefs[paletteKey]?.let { runCatching { ThemePalette.valueOf(it) }.getOrNull() } ?: ThemePalette.RED
        }

    /** Hue step of the custom accent; cleared whenever the palette changes. */
    val accentHueStep: Flow<Int> =
        context.settingsDataStore.data.map { prefs ->
            prefs[accentHueStepKey] ?: 0
        }

    /** Resolved accent for the stored palette and hue step. */
    val themeAccent: Flow<ThemeAccent> =
        context.settingsDataStore.data.map { prefs ->
            val current = prefs[paletteKey]?.let { runCatching { ThemePalette.valueOf(it) }.getOrNull() } ?: ThemePalette.RED
            // Palette and hue step come from the same snapshot, so the pair is always consistent
            // with a single edit.
            ThemeAccent(current, prefs[accentHueStepKey] ?: 0)
        }

    val ambienceSync: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[ambienceSyncKey] ?: true }

    /** Whether the multi-finger screen swipe gesture is enabled. */
    val screenSwipe: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[screenSwipeKey] ?: false }

    val wheelSkip: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[wheelSkipKey] ?: false }

    /** Whether the floating bubble is on. */
    val bubble: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[bubbleKey] ?: false }

    /** Remembered bubble position; null when none is stored. */
    val bubblePlace: Flow<BubblePlace?> =
        context.settingsDataStore.data.map { prefs ->
            val x = prefs[bubbleXKey]
            val y = prefs[bubbleYKey]
            // Both coordinates are needed; one without the other yields null.
            if (x != null && y != null) BubblePlace(x, y) else null
        }

    /** "Keep running in the background". */
    val keepRunning: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[keepRunningKey] ?: false }

    /** Last boot, last connect and autostart test record. */
    data class BootRecord(
        val lastBootAt: Long? = null,
        val lastBootAction: String? = null,
        val lastAdbdPid: Int? = null,
        val lastConnectAt: Long? = null,
        val verdict: String? = null,
        val testStartedAt: Long? = null,
        val testReceivedAt: Long? = null,
    )

    /**
     * Each field is null until its own recorder has written it, so a record can be partly filled.
     */
    val bootRecord: Flow<BootRecord> =
        context.settingsDataStore.data.map { prefs ->
            BootRecord(
                lastBootAt = prefs[lastBootAtKey],
                lastBootAction = prefs[lastBootActionKey],
                lastAdbdPid = prefs[lastAdbdPidKey],
                lastConnectAt = prefs[lastConnectAtKey],
                verdict = prefs[autostartVerdictKey],
                testStartedAt = prefs[autostartTestStartedAtKey],
                testReceivedAt = prefs[autostartTestReceivedAtKey],
            )
        }

    /** The original value saved before a resize, so it can be restored. */
    val resizableOriginal: Flow<String?> =
        context.settingsDataStore.data.map { prefs -> prefs[resizableOriginalKey] }

    /**
     * The stored text is decoded on every read through SplitSession.decode.
     */
    val splitSession: Flow<SplitSession?> =
        context.settingsDataStore.data.map { prefs ->
            prefs[splitSessionKey]?.let { SplitSession.decode(it) }
        }

    /** Finger count for the screen swipe gesture. */
    val screenSwipeFingers: Flow<Int> =
        context.settingsDataStore.data.map { prefs -> prefs[screenSwipeFingersKey] ?: 3 }

    /** Whether the passenger display gets the wallpaper ambient backdrop. */
    val passengerAmbient: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[passengerAmbientKey] ?: false }

    /** Passenger backdrop brightness in percent (0..100). */
    val passengerBrightness: Flow<Int> =
        context.settingsDataStore.data.map { prefs -> prefs[passengerBrightnessKey] ?: 60 }

    /** Instrument cluster wallpaper backdrop opacity in percent (0..100). */
    val clusterOpacity: Flow<Int> =
        context.settingsDataStore.data.map { prefs -> prefs[clusterOpacityKey] ?: 0 }

    /** Instrument cluster vignette overlay strength in percent (0..100). */
    val clusterVignette: Flow<Int> =
        context.settingsDataStore.data.map { prefs -> prefs[clusterVignetteKey] ?: 0 }

    /** How the Home header shows dates. */
    val dateFormat: Flow<DateDisplayFormat> =
        context.settingsDataStore.data.map { prefs ->
            prefs[dateFormatKey]?.let { runCatching { DateDisplayFormat.valueOf(it) }.getOrNull() } ?: DateDisplayFormat.RELATIVE
        }

    /** Size of file icons in the Files list, stored as its dp value. */
    val fileIconSize: Flow<FileIconSize> =
        context.settingsDataStore.data.map { prefs ->
            prefs[fileIconSizeKey]
                ?.let { runCatching { FileIconSize.fromDp(it.toInt()) }.getOrDefault(FileIconSize.MEDIUM) }
                ?: FileIconSize.MEDIUM
        }

    /** The cached license, or null when none is stored. */
    val license: Flow<CachedLicense?> =
        context.settingsDataStore.data.map { prefs ->
            val vin = prefs[licenseVinKey] ?: return@map null
            CachedLicense(
                vin = vin,
                active = prefs[licenseActiveKey] ?: false,
                plan = prefs[licensePlanKey],
                expiresAt = prefs[licenseExpiresAtKey],
                token = prefs[licenseTokenKey],
                until = prefs[licenseUntilKey] ?: 0L,
                checkedAt = prefs[licenseCheckedAtKey] ?: 0L,
                features = prefs[licenseFeaturesKey],
            )
        }

    /** A snoozed update: its version code and the time until which it stays snoozed; null when none. */
    val updateSnooze: Flow<UpdateSnooze?> =
        context.settingsDataStore.data.map { prefs ->
            val code = prefs[updateSnoozedVersionKey] ?: return@map null
            // Both keys must be present; a half-written snooze reads as no snooze at all.
            val until = prefs[updateSnoozedUntilKey] ?: return@map null
            UpdateSnooze(code, until)
        }

    /**
     * Stored by enum name, so renaming a constant resets the saved choice to the default.
     */
    suspend fun setThemeMode(mode: ThemeMode) {
        context.settingsDataStore.edit { it[themeKey] = mode.name }
    }

    suspend fun setUiMode(mode: UiMode) {
        context.settingsDataStore.edit { it[uiModeKey] = mode.name }
    }

    /**
     * There is no matching reset here; once written, the flag stays true.
     */
    suspend fun setSetupCompleted() {
        context.settingsDataStore.edit { it[setupCompletedKey] = true }
    }

    suspend fun setClockVisible(visible: Boolean) {
        context.settingsDataStore.edit { it[clockVisibleKey] = visible }
    }

    suspend fun setDateVisible(visible: Boolean) {
        context.settingsDataStore.edit { it[dateVisibleKey] = visible }
    }

    suspend fun setClockFormat(format: ClockFormat) {
        context.settingsDataStore.edit { it[clockFormatKey] = format.name }
    }

    suspend fun setPalette(palette: ThemePalette) {
        context.settingsDataStore.edit { prefs ->
            prefs[paletteKey] = palette.name
            // Palette and hue step change in one edit, so themeAccent never sees the new palette
            // paired with the old step.
            prefs.remove(accentHueStepKey)
        }
    }

    /**
     * The step is stored as given, with no range check here.
     */
    suspend fun setAccentHueStep(step: Int) {
        context.settingsDataStore.edit { it[accentHueStepKey] = step }
    }

    suspend fun setAmbienceSync(enabled: Boolean) {
        context.settingsDataStore.edit { it[ambienceSyncKey] = enabled }
    }

    suspend fun setScreenSwipe(enabled: Boolean) {
        context.settingsDataStore.edit { it[screenSwipeKey] = enabled }
    }

    suspend fun setWheelSkip(enabled: Boolean) {
        context.settingsDataStore.edit { it[wheelSkipKey] = enabled }
    }

    suspend fun setBubble(enabled: Boolean) {
        context.settingsDataStore.edit {
            it[bubbleKey] = enabled
            // The position is dropped in the same edit that turns the bubble off.
            if (!enabled) {
                // Start the next enable from the default spot every time.
                it.remove(bubbleXKey)
                it.remove(bubbleYKey)
            }
        }
    }

    suspend fun setBubblePlace(x: Int, y: Int) {
        // Both coordinates go in one edit so bubblePlace never sees a new x with an old y.
        context.settingsDataStore.edit {
            it[bubbleXKey] = x
            it[bubbleYKey] = y
        }
    }

    suspend fun setKeepRunning(enabled: Boolean) {
        context.settingsDataStore.edit { it[keepRunningKey] = enabled }
    }

    /** Records the time and action of the last boot. */
    suspend fun recordBoot(action: String, at: Long) {
        context.settingsDataStore.edit { prefs ->
            prefs[lastBootAtKey] = at
            prefs[lastBootActionKey] = action
        }
    }

    /** Records a listener connect and, while an autostart test is running, its verdict. */
    suspend fun recordConnect(adbdPid: Int?, at: Long, verdict: String) {
        // The whole check runs inside one edit, so the armed flag, the boot time and the verdict
        // are read and written against the same snapshot.
        context.settingsDataStore.edit { prefs ->
            prefs[lastConnectAtKey] = at
            // A null pid leaves the previous pid in place rather than clearing it.
            if (adbdPid != null) prefs[lastAdbdPidKey] = adbdPid
            // A test is armed only while its start time is stored; the start time is removed once
            // a verdict is written, so only the first qualifying connect after arming sets the
            // verdict.
            val testArmed = prefs[autostartTestStartedAtKey] != null
            // A boot later than this connect or later than the test start means the device
            // restarted mid-test. For example, start 1000, boot 1500, connect 2000 gives 1500 >
            // 1000, so no verdict is written and the test stays armed. With boot 500 neither
            // comparison holds, so the verdict is written.
            val bootDuringTest = prefs[lastBootAtKey]?.let { boot ->
                val start = prefs[autostartTestStartedAtKey]
                boot > at || (start != null && boot > start)
            } ?: false
            if (testArmed && !bootDuringTest) {
                prefs[autostartVerdictKey] = verdict
                prefs.remove(autostartTestStartedAtKey)
            }
        }
    }

    /** Records when the autostart test started. */
    suspend fun recordAutostartTestStarted(at: Long) {
        // Arms the autostart test; any earlier verdict is kept until recordConnect replaces it.
        context.settingsDataStore.edit { prefs ->
            prefs[autostartTestStartedAtKey] = at
        }
    }

    /** Records when the autostart test was received. */
    suspend fun recordAutostartTestReceived(at: Long) {
        context.settingsDataStore.edit { it[autostartTestReceivedAtKey] = at }
    }

    /** Stores the original value for a later restore. */
    suspend fun setResizableOriginal(value: String) {
        context.settingsDataStore.edit { prefs ->
            prefs[resizableOriginalKey] = value
        }
    }

    /**
     * Stored as the encoded text; the reader decodes it back.
     */
    suspend fun setSplitSession(session: SplitSession) {
        context.settingsDataStore.edit { it[splitSessionKey] = session.encode() }
    }

    suspend fun setScreenSwipeFingers(count: Int) {
        context.settingsDataStore.edit {
            // Clamped to the first and last entries of SWIPE_FINGER_CHOICES; the stored default of
            // 3 read back is not clamped.
            it[screenSwipeFingersKey] = count.coerceIn(SWIPE_FINGER_CHOICES.first(), SWIPE_FINGER_CHOICES.last())
        }
    }

    suspend fun setPassengerAmbient(enabled: Boolean) {
        context.settingsDataStore.edit { it[passengerAmbientKey] = enabled }
    }

    suspend fun setPassengerBrightness(percent: Int) {
        // Clamped to 0..100, for example 150 becomes 100 and -5 becomes 0.
        context.settingsDataStore.edit { it[passengerBrightnessKey] = percent.coerceIn(0, 100) }
    }

    suspend fun setClusterOpacity(percent: Int) {
        context.settingsDataStore.edit { it[clusterOpacityKey] = percent.coerceIn(0, 100) }
    }

    suspend fun setClusterVignette(percent: Int) {
        context.settingsDataStore.edit { it[clusterVignetteKey] = percent.coerceIn(0, 100) }
    }

    suspend fun setDateFormat(format: DateDisplayFormat) {
        context.settingsDataStore.edit { it[dateFormatKey] = format.name }
    }

    suspend fun setFileIconSize(size: FileIconSize) {
        // Stored as the dp value in text; the reader maps it back with fromDp and falls back to
        // MEDIUM when the text is not a number or matches no size.
        context.settingsDataStore.edit { it[fileIconSizeKey] = size.iconDp.toString() }
    }

    suspend fun setLicense(license: CachedLicense) {
        context.settingsDataStore.edit { prefs ->
            prefs[licenseVinKey] = license.vin
            prefs[licenseActiveKey] = license.active
            prefs[licenseUntilKey] = license.until
            prefs[licenseCheckedAtKey] = license.checkedAt
            // Absent optional fields are removed rather than left alone, so a stale plan, expiry,
            // token or feature set from an earlier license never mixes into the new one.
            license.plan?.let { prefs[licensePlanKey] = it } ?: prefs.remove(licensePlanKey)
            license.expiresAt?.let { prefs[licenseExpiresAtKey] = it } ?: prefs.remove(licenseExpiresAtKey)
            license.token?.let { prefs[licenseTokenKey] = it } ?: prefs.remove(licenseTokenKey)
            license.features?.let { prefs[licenseFeaturesKey] = it } ?: prefs.remove(licenseFeaturesKey)
        }
    }

    /**
     * Removing the VIN alone would already make the license flow emit null; the other keys are
     * removed too so a later setLicense starts from nothing.
     */
    suspend fun clearLicense() {
        context.settingsDataStore.edit { prefs ->
            prefs.remove(licenseVinKey)
            prefs.remove(licenseActiveKey)
            prefs.remove(licensePlanKey)
            prefs.remove(licenseExpiresAtKey)
            prefs.remove(licenseTokenKey)
            prefs.remove(licenseUntilKey)
            prefs.remove(licenseCheckedAtKey)
            prefs.remove(licenseFeaturesKey)
        }
    }

    suspend fun setUpdateSnooze(snooze: UpdateSnooze) {
        // Version code and end time are written in one edit, since the reader needs both.
        context.settingsDataStore.edit { prefs ->
            prefs[updateSnoozedVersionKey] = snooze.versionCode
            prefs[updateSnoozedUntilKey] = snooze.until
        }
    }

    /**
     * These key names are what is persisted; changing a string orphans the value stored under the
     * old name.
     */
    private val themeKey = stringPreferencesKey("theme_mode")
    private val uiModeKey = stringPreferencesKey("ui_mode")
    private val setupCompletedKey = booleanPreferencesKey("setup_completed")
    private val clockVisibleKey = booleanPreferencesKey("header_clock_visible")
    private val dateVisibleKey = booleanPreferencesKey("header_date_visible")
    private val clockFormatKey = stringPreferencesKey("header_clock_format")
    private val dateFormatKey = stringPreferencesKey("header_date_format")
    private val paletteKey = stringPreferencesKey("theme_palette")
    private val accentHueStepKey = intPreferencesKey("theme_accent_hue_step")
    private val ambienceSyncKey = booleanPreferencesKey("ambience_sync")
    private val passengerAmbientKey = booleanPreferencesKey("passenger_ambient_enabled")
    private val screenSwipeKey = booleanPreferencesKey("screen_swipe_enabled")
    private val wheelSkipKey = booleanPreferencesKey("wheel_skip_enabled")
    private val bubbleKey = booleanPreferencesKey("bubble_enabled")
    private val bubbleXKey = intPreferencesKey("bubble_x")
    private val bubbleYKey = intPreferencesKey("bubble_y")
    private val screenSwipeFingersKey = intPreferencesKey("screen_swipe_fingers")
    private val passengerBrightnessKey = intPreferencesKey("passenger_wallpaper_brightness")
    private val clusterOpacityKey = intPreferencesKey("cluster_wallpaper_opacity")
    private val clusterVignetteKey = intPreferencesKey("cluster_wallpaper_vignette")
    private val fileIconSizeKey = stringPreferencesKey("files_icon_size")
    private val keepRunningKey = booleanPreferencesKey("keep_running")
    private val lastBootAtKey = longPreferencesKey("last_boot_at")
    private val lastBootActionKey = stringPreferencesKey("last_boot_action")
    private val lastAdbdPidKey = intPreferencesKey("last_adbd_pid")
    private val lastConnectAtKey = longPreferencesKey("last_connect_at")
    private val autostartVerdictKey = stringPreferencesKey("autostart_verdict")
    private val autostartTestStartedAtKey = longPreferencesKey("autostart_test_started_at")
    private val autostartTestReceivedAtKey = longPreferencesKey("autostart_test_received_at")
    private val resizableOriginalKey = stringPreferencesKey("resizable_original")
    private val splitSessionKey = stringPreferencesKey("split_session")
    private val licenseVinKey = stringPreferencesKey("license_vin")
    private val licenseActiveKey = booleanPreferencesKey("license_active")
    private val licensePlanKey = stringPreferencesKey("license_plan")
    private val licenseExpiresAtKey = longPreferencesKey("license_expires_at")
    private val licenseTokenKey = stringPreferencesKey("license_token")
    private val licenseUntilKey = longPreferencesKey("license_until")
    private val licenseCheckedAtKey = longPreferencesKey("license_checked_at")
    private val licenseFeaturesKey = stringSetPreferencesKey("license_features")
    private val updateSnoozedVersionKey = intPreferencesKey("update_snoozed_version_code")
    private val updateSnoozedUntilKey = longPreferencesKey("update_snoozed_until")

    /** Stored bubble position. */
    data class BubblePlace(val x: Int, val y: Int)
}
