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
import com.welriro.wolfos.core.model.LampHue
import com.welriro.wolfos.core.model.ThemeAccent
import com.welriro.wolfos.core.model.ThemeMode
import com.welriro.wolfos.core.model.ThemePalette
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.gesture.DEFAULT_SWIPE_FINGERS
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

    /** When the theme key is unset, or names no mode, ThemeMode.fromName gives the default. */
    val themeMode: Flow<ThemeMode> =
        context.settingsDataStore.data.map { prefs -> ThemeMode.fromName(prefs[themeKey]) }

    val uiMode: Flow<UiMode> =
        context.settingsDataStore.data.map { prefs ->
            // A missing key passes null to fromName, which must still return a non-null UiMode.
            UiMode.fromName(prefs[uiModeKey])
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
            // The stored name may be absent, so fromName is handed a nullable string.
            ClockFormat.fromName(prefs[clockFormatKey])
        }

    val palette: Flow<ThemePalette> =
        context.settingsDataStore.data.map { prefs ->
            prefs[paletteKey]?.let { runCatching { ThemePalette.valueOf(it) }.getOrNull() } ?: ThemePalette.EMBER
        }

    /** Hue step of the custom accent, null when none is set; cleared whenever the palette changes. */
    val accentHueStep: Flow<Int?> =
        context.settingsDataStore.data.map { prefs ->
            prefs[accentHueStepKey]
        }

    /** Resolved accent for the stored palette and hue step. */
    val themeAccent: Flow<ThemeAccent> =
        context.settingsDataStore.data.map { prefs ->
            val current = prefs[paletteKey]?.let { runCatching { ThemePalette.valueOf(it) }.getOrNull() } ?: ThemePalette.EMBER
            // Palette and hue step come from the same snapshot, so the pair is always consistent
            // with a single edit.
            val step = prefs[accentHueStepKey]
            if (step != null && step >= LampHue.MIN_STEP) ThemeAccent.forHueStep(step) else ThemeAccent.of(current)
        }

    val ambienceSync: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[ambienceSyncKey] ?: true }

    /** Whether the multi-finger screen swipe gesture is enabled. */
    val screenSwipe: Flow<Boolean> =
        // An unset key reads as true, so screen swipe stays on until stored false.
        context.settingsDataStore.data.map { prefs -> prefs[screenSwipeKey] ?: true }

    val wheelSkip: Flow<Boolean> =
        // An unset key reads as true, so wheel skip defaults to on.
        context.settingsDataStore.data.map { prefs -> prefs[wheelSkipKey] ?: true }

    /** Whether the floating bubble is on. */
    val bubble: Flow<Boolean> =
        context.settingsDataStore.data.map { prefs -> prefs[bubbleKey] ?: true }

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
        context.settingsDataStore.data.map { prefs -> prefs[keepRunningKey] ?: true }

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
     * The stored text is decoded on every read through SplitSession.decode. A missing key passes
     * null to decode.
     */
    val splitSession: Flow<SplitSession?> =
        context.settingsDataStore.data.map { prefs ->
            SplitSession.decode(line = prefs[splitSessionKey])
        }

    /**
     * Finger count for the screen swipe gesture. A missing key defaults to 2 before clamping.
     * first() and last() need the choices to be non-empty, and coerceIn throws if first exceeds
     * last.
     */
    val screenSwipeFingers: Flow<Int> =
        context.settingsDataStore.data.map { prefs ->
            // Stored finger count, clamped to the supported swipe choices
            (prefs[screenSwipeFingersKey] ?: DEFAULT_SWIPE_FINGERS).coerceIn(
                minimumValue = SWIPE_FINGER_CHOICES.first(), maximumValue = SWIPE_FINGER_CHOICES.last()
            )
        }

    /** Whether the passenger display gets the wallpaper ambient backdrop. */
    val passengerAmbient: Flow<Boolean> =
        // Defaults to true when the key is absent, so only an explicitly stored false turns it
        // off.
        context.settingsDataStore.data.map { prefs -> prefs[passengerAmbientKey] ?: true }

    /** Passenger backdrop brightness in percent (0..100). */
    val passengerBrightness: Flow<Int> =
        context.settingsDataStore.data.map { prefs ->
            // A missing key gives 100. Stored values are clamped to 0..100, so 150 becomes 100 and -5
            // becomes 0.
            (prefs[passengerBrightnessKey] ?: 100).coerceIn(
                minimumValue = 0, maximumValue = 100
            )
        }

    /** Instrument cluster wallpaper backdrop opacity in percent (0..100). */
    val clusterOpacity: Flow<Int> =
        // Unset means 100; out-of-range values clamp, so 150 becomes 100 and -5 becomes 0.
        context.settingsDataStore.data.map { prefs -> (prefs[clusterOpacityKey] ?: 100).coerceIn(0, 100) }

    /** Instrument cluster vignette overlay strength in percent (0..100). */
    val clusterVignette: Flow<Int> =
        // Unset means 0; stored values clamp to 0..100, so 120 becomes 100.
        context.settingsDataStore.data.map { prefs -> (prefs[clusterVignetteKey] ?: 0).coerceIn(0, 100) }

    /** How the Home header shows dates. */
    val dateFormat: Flow<DateDisplayFormat> =
        context.settingsDataStore.data.map { prefs ->
            // fromName receives null whenever no date format has been stored yet.
            DateDisplayFormat.fromName(prefs[dateFormatKey])
        }

    /** Size of file icons in the Files list, stored as its dp value. */
    val fileIconSize: Flow<FileIconSize> =
        context.settingsDataStore.data.map { prefs -> FileIconSize.fromStored(prefs[fileIconSizeKey]) }

    /** The cached license, or null when none is stored. */
    val license: Flow<CachedLicense?> =
        context.settingsDataStore.data.map { preferences ->
            val vin = preferences[licenseVinKey]
            val until = preferences[licenseUntilKey]
            val checkedAt = preferences[licenseCheckedAtKey]
            // A license needs VIN, validity end and check time all stored; if any is unset, null is
            // emitted.
            if (vin == null || until == null || checkedAt == null) {
                null
            } else {
                CachedLicense(
                    vin = vin,
                    active = preferences[licenseActiveKey] == true,
                    plan = preferences[licensePlanKey],
                    expiresAt = preferences[licenseExpiresAtKey],
                    token = preferences[licenseTokenKey],
                    until = until,
                    checkedAt = checkedAt,
                    features = preferences[licenseFeaturesKey],
                )
            }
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

    /** Forgets the remembered bubble position, so the next show starts from the default spot. */
    suspend fun clearBubblePlace() {
        context.settingsDataStore.edit {
            it.remove(bubbleXKey)
            it.remove(bubbleYKey)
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
    suspend fun recordConnect(adbdPid: Int?, at: Long, verdict: String?) {
        // Stamps the connect bookkeeping in one edit: adbd pid (or null clears it), time, and an
        // optional autostart verdict.
        context.settingsDataStore.edit { preferences ->
            if (adbdPid != null) preferences[lastAdbdPidKey] = adbdPid
            else preferences.remove(lastAdbdPidKey)
            preferences[lastConnectAtKey] = at
            // A null verdict leaves any stored verdict as it was, whereas a null pid removes the
            // stored pid.
            verdict?.let { preferences[autostartVerdictKey] = it }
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

    /** Stores (or clears) the original value for a later restore. */
    suspend fun setResizableOriginal(value: String?) {
        context.settingsDataStore.edit { preferences ->
            // Null removes the key instead of storing a value, so later reads find no original.
            if (value == null) preferences.remove(resizableOriginalKey)
            else preferences[resizableOriginalKey] = value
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
            // Clamped to the first and last entries of SWIPE_FINGER_CHOICES, as the reader clamps.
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
        // Stored as the dp value in text; the reader maps it back with fromStored and falls back to
        // DEFAULT when the text is not a number or a size name.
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
    internal val themeKey = stringPreferencesKey("theme_mode")
    internal val uiModeKey = stringPreferencesKey("ui_mode")
    internal val setupCompletedKey = booleanPreferencesKey("setup_completed")
    internal val clockVisibleKey = booleanPreferencesKey("header_clock_visible")
    internal val dateVisibleKey = booleanPreferencesKey("header_date_visible")
    internal val clockFormatKey = stringPreferencesKey("header_clock_format")
    internal val dateFormatKey = stringPreferencesKey("header_date_format")
    internal val paletteKey = stringPreferencesKey("theme_palette")
    internal val accentHueStepKey = intPreferencesKey("theme_accent_hue_step")
    internal val ambienceSyncKey = booleanPreferencesKey("ambience_sync")
    internal val passengerAmbientKey = booleanPreferencesKey("passenger_ambient_enabled")
    internal val screenSwipeKey = booleanPreferencesKey("screen_swipe_enabled")
    internal val wheelSkipKey = booleanPreferencesKey("wheel_skip_enabled")
    internal val bubbleKey = booleanPreferencesKey("bubble_enabled")
    internal val bubbleXKey = intPreferencesKey("bubble_x")
    internal val bubbleYKey = intPreferencesKey("bubble_y")
    internal val screenSwipeFingersKey = intPreferencesKey("screen_swipe_fingers")
    internal val passengerBrightnessKey = intPreferencesKey("passenger_wallpaper_brightness")
    internal val clusterOpacityKey = intPreferencesKey("cluster_wallpaper_opacity")
    internal val clusterVignetteKey = intPreferencesKey("cluster_wallpaper_vignette")
    internal val fileIconSizeKey = stringPreferencesKey("files_icon_size")
    internal val keepRunningKey = booleanPreferencesKey("keep_running")
    internal val lastBootAtKey = longPreferencesKey("last_boot_at")
    internal val lastBootActionKey = stringPreferencesKey("last_boot_action")
    internal val lastAdbdPidKey = intPreferencesKey("last_adbd_pid")
    internal val lastConnectAtKey = longPreferencesKey("last_connect_at")
    internal val autostartVerdictKey = stringPreferencesKey("autostart_verdict")
    internal val autostartTestStartedAtKey = longPreferencesKey("autostart_test_started_at")
    internal val autostartTestReceivedAtKey = longPreferencesKey("autostart_test_received_at")
    internal val resizableOriginalKey = stringPreferencesKey("resizable_original")
    internal val splitSessionKey = stringPreferencesKey("split_session")
    internal val licenseVinKey = stringPreferencesKey("license_vin")
    internal val licenseActiveKey = booleanPreferencesKey("license_active")
    internal val licensePlanKey = stringPreferencesKey("license_plan")
    internal val licenseExpiresAtKey = longPreferencesKey("license_expires_at")
    internal val licenseTokenKey = stringPreferencesKey("license_token")
    internal val licenseUntilKey = longPreferencesKey("license_until")
    internal val licenseCheckedAtKey = longPreferencesKey("license_checked_at")
    internal val licenseFeaturesKey = stringSetPreferencesKey("license_features")
    internal val updateSnoozedVersionKey = intPreferencesKey("update_snoozed_version_code")
    internal val updateSnoozedUntilKey = longPreferencesKey("update_snoozed_until")

    /** Stored bubble position. */
    data class BubblePlace(val x: Int, val y: Int)
}
