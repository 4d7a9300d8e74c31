package com.welriro.wolfos.data.wallpaper

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.welriro.wolfos.core.model.Capability
import com.welriro.wolfos.core.model.CapabilityReason
import com.welriro.wolfos.core.model.OperationResult
import com.welriro.wolfos.core.model.Strategy
import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperCrop
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.WallpaperScaleMode
import com.welriro.wolfos.core.model.WallpaperTarget
import com.welriro.wolfos.data.ambient.DriverClusterController
import com.welriro.wolfos.data.ambient.PassengerAmbientController
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Stores the user's wallpaper choices per display and target, and applies them to
 * the system, the passenger ambient display or the driver cluster.
 */
class WallpaperRepository(
    private val context: Context,
    private val imageApplier: ImageWallpaperApplier,
    private val mediaStore: WallpaperMediaStore,
    private val capabilityProbe: WallpaperCapabilityProbe,
    private val passengerAmbient: PassengerAmbientController,
    private val driverCluster: DriverClusterController,
    private val privilege: PrivilegedShell,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {

    private val liveComponent = ComponentName(context, CarWallpaperService::class.java)

    /** Serialises restores of the main screen. */
    private val restoreLock = Mutex()

    /**
     * Only string values are decoded; the int entry under KEY_MAIN_IMAGE_ID in the same store is
     * skipped by the cast, and an entry that fails decode is dropped without hiding the others.
     */
    val configs: Flow<Map<String, WallpaperConfig>> =
        context.wallpaperDataStore.data.map { prefs ->
            prefs.asMap().mapNotNull { (key, value) ->
                (value as? String)?.let { decode(key.name, it) }?.let { key.name to it }
            }.toMap()
        }

    /** The scale mode the live wallpaper draws with, taken from the main screen's home wallpaper. */
    val liveWallpaperScale: Flow<WallpaperScaleMode> =
        configs.map { it[WallpaperConfig.keyOf(DEFAULT_DISPLAY_ID, WallpaperTarget.HOME)]?.scaleMode
            ?: WallpaperScaleMode.COVER
        }.distinctUntilChanged()

    suspend fun configFor(displayId: Int, target: WallpaperTarget): WallpaperConfig? =
        configs.first()[WallpaperConfig.keyOf(displayId, target)]

    /** The main screen's home wallpaper, when it is a video. */
    suspend fun liveWallpaperConfig(): WallpaperConfig? =
        configFor(DEFAULT_DISPLAY_ID, WallpaperTarget.HOME)
            ?.takeIf { it.kind == WallpaperKind.VIDEO }

    /**
     * Changes the scale mode of a stored wallpaper, going back to its uncropped source.
     *
     * @return null when nothing is stored for [displayId] and [target].
     */
    suspend fun reframe(
        displayId: Int,
        target: WallpaperTarget,
        scaleMode: WallpaperScaleMode,
    ): OperationResult<WallpaperConfig>? {
        val current = configFor(displayId, target) ?: return null
        val updated = current.copy(
            uri = current.sourceUri ?: current.uri,
            scaleMode = scaleMode,
            sourceUri = null,
            crop = null,
        )
        // The new config is persisted before the crop files are cleared, so the stored config
        // never points at a deleted crop file.
        persist(updated)
        if (current.sourceUri != null) {
            mediaStore.clearCrops(displayId, target)
        }
        return reapply(updated)
    }

    /**
     * Crops a stored wallpaper. Images are cut into a new file; videos on a second
     * display keep the crop in their config.
     *
     * @return null when nothing is stored, or for a video on the main screen.
     */
    suspend fun applyCrop(
        displayId: Int,
        target: WallpaperTarget,
        crop: WallpaperCrop,
        width: Int,
        height: Int,
    ): OperationResult<WallpaperConfig>? {
        val current = configFor(displayId, target) ?: return null
        if (current.kind == WallpaperKind.VIDEO) {
            // A video on the main screen cannot take a crop.
            if (displayId == DEFAULT_DISPLAY_ID) return null
            val updated = current.copy(scaleMode = WallpaperScaleMode.COVER, crop = crop)
            persist(updated)
            return reapply(updated)
        }
        // Always crops from the original, so cropping twice does not compound the first crop.
        val source = current.sourceUri ?: current.uri
        val cropped = mediaStore.storeCrop(Uri.parse(source), displayId, target, crop, width, height)
            ?: return OperationResult.Failure(CapabilityReason.UNKNOWN)
        val updated = current.copy(
            uri = cropped.toString(),
            scaleMode = WallpaperScaleMode.COVER,
            sourceUri = source,
            crop = crop,
        )
        persist(updated)
        return reapply(updated)
    }

    /** Applies an already stored config again after it changed. */
    private suspend fun reapply(config: WallpaperConfig): OperationResult<WallpaperConfig> {
        val displayId = config.displayId
        // Off the main screen only the controller is told. The result is EMULATED success even
        // when neither controller supports the display.
        if (displayId != DEFAULT_DISPLAY_ID) {
            if (passengerAmbient.supports(displayId)) {
                passengerAmbient.onWallpaperChanged()
            } else if (driverCluster.supports(displayId)) {
                driverCluster.onWallpaperChanged()
            }
            return OperationResult.Success(config, Strategy.EMULATED)
        }
        // The live wallpaper is not reinstalled. Only the stored config changed, and
        // liveWallpaperScale exposes that change.
        if (config.kind == WallpaperKind.VIDEO) {
            return OperationResult.Success(config, Strategy.PUBLIC_API)
        }
        val capability = capabilityProbe.probe().forKind(config.kind)
        // The config stays stored even when it cannot be applied. The reason falls back to
        // WALLPAPER_NOT_SUPPORTED when the capability is not Unavailable.
        if (!capability.isUsable) {
            return OperationResult.Partial(
                config,
                Strategy.EMULATED,
                (capability as? Capability.Unavailable)?.reason
                    ?: CapabilityReason.WALLPAPER_NOT_SUPPORTED,
            )
        }
        val applied = applyMainImage(config)
        return if (applied is OperationResult.Failure) {
            OperationResult.Partial(config, Strategy.EMULATED, applied.reason)
        } else {
            OperationResult.Success(config, Strategy.PUBLIC_API)
        }
    }

    /** Restores the main screen's wallpaper in the background. */
    fun start() {
        scope.launch { restoreMainScreen() }
    }

    /**
     * Puts the main screen's stored wallpaper back when the system shows something else.
     *
     * @return false when the current wallpaper cannot be read or restoring failed.
     */
    suspend fun restoreMainScreen(): Boolean = restoreLock.withLock {
        // With nothing stored there is nothing to put back, and that counts as success.
        val main = configFor(DEFAULT_DISPLAY_ID, WallpaperTarget.HOME) ?: return@withLock true
        val current = imageApplier.current() ?: return@withLock false

        when (main.kind) {
            WallpaperKind.VIDEO -> {
                if (current.liveComponent == liveComponent) return@withLock true
                Log.i(TAG, "main screen shows ${current.liveComponent ?: "a still"}; putting the video back")
                setLiveWallpaperAsShell()
            }
            WallpaperKind.IMAGE -> {
                // The image id recorded on the last apply is how our image is told apart from one
                // set by someone else.
                val known = context.wallpaperDataStore.data.first()[KEY_MAIN_IMAGE_ID]
                if (current.liveComponent == null && (known == null || known == current.imageId)) {
                    // On the first restore with no id recorded, the image showing is adopted as
                    // ours instead of being re-applied.
                    if (known == null) rememberMainImage(current.imageId)
                    true
                } else {
                    Log.i(TAG, "main screen shows ${current.liveComponent ?: "image ${current.imageId}"}; putting the image back")
                    // Any result other than Failure counts as restored.
                    applyMainImage(main) !is OperationResult.Failure
                }
            }
        }
    }

    /**
     * @param scaleMode the way the image is handed to the framework.
     */
    suspend fun setWallpaper(
        displayId: Int,
        target: WallpaperTarget,
        source: Uri,
        kind: WallpaperKind,
        scaleMode: WallpaperScaleMode,
    ): OperationResult<WallpaperConfig> {
        val off = displayId != DEFAULT_DISPLAY_ID
        /*
         * Only the home wallpaper of a display handled by the passenger ambient or
         * the driver cluster is possible off the main screen. Checked before copying
         * anything, so nothing is left behind in our storage.
         */
        val ambient = off && target == WallpaperTarget.HOME &&
            (passengerAmbient.supports(displayId) || driverCluster.supports(displayId))
        if (off && !ambient) {
            return OperationResult.Failure(CapabilityReason.ONLY_DEFAULT_DISPLAY)
        }
        // Probed up front but consulted only for the main screen.
        val capability = capabilityProbe.probe().forKind(kind)

        val stored = mediaStore.store(source, displayId, target, kind)
            ?: return OperationResult.Failure(CapabilityReason.UNKNOWN)
        val config = WallpaperConfig(displayId, target, stored.toString(), kind, scaleMode)
        // Persisted before applying, so a partial or failed apply still leaves the choice for
        // restoreMainScreen to put back.
        persist(config)

        if (off) {
            if (passengerAmbient.supports(displayId)) {
                passengerAmbient.onWallpaperChanged()
            } else {
                driverCluster.onWallpaperChanged()
            }
            return OperationResult.Success(config, Strategy.EMULATED)
        }
        if (!capability.isUsable) {
            return OperationResult.Partial(
                config,
                Strategy.EMULATED,
                (capability as? Capability.Unavailable)?.reason
                    ?: CapabilityReason.WALLPAPER_NOT_SUPPORTED,
            )
        }

        return when (kind) {
            WallpaperKind.VIDEO -> applyLiveWallpaper(config)
            WallpaperKind.IMAGE -> {
                val applied = applyMainImage(config)
                if (applied is OperationResult.Failure) {
                    OperationResult.Partial(config, Strategy.EMULATED, applied.reason)
                } else {
                    OperationResult.Success(config, Strategy.PUBLIC_API)
                }
            }
        }
    }

    /**
     * The single place the default display's image wallpaper is applied, so setting
     * one, going back to one, and every re-apply cannot take different routes.
     */
    private suspend fun applyMainImage(config: WallpaperConfig): OperationResult<Int> {
        val result = imageApplier.apply(Uri.parse(config.uri), config.scaleMode)
        // The returned id is recorded only on success, so restoreMainScreen compares against an
        // image that really was applied.
        if (result is OperationResult.Success) rememberMainImage(result.value)
        return result
    }

    private suspend fun rememberMainImage(id: Int) {
        context.wallpaperDataStore.edit { it[KEY_MAIN_IMAGE_ID] = id }
    }

    suspend fun clear(displayId: Int, target: WallpaperTarget) {
        mediaStore.clear(displayId, target)
        context.wallpaperDataStore.edit { it.remove(stringPreferencesKey(WallpaperConfig.keyOf(displayId, target))) }
        // Off the main screen, only a HOME clear reaches a controller; other targets just lose
        // their storage.
        if (displayId != DEFAULT_DISPLAY_ID) {
            if (target == WallpaperTarget.HOME) {
                if (passengerAmbient.supports(displayId)) {
                    passengerAmbient.onWallpaperChanged()
                } else if (driverCluster.supports(displayId)) {
                    driverCluster.onWallpaperChanged()
                }
            }
            return
        }
        // On the main screen the framework wallpaper is cleared whatever the target.
        imageApplier.clear()
    }

    /**
     * Try to install the bundled live wallpaper.
     *
     * First through the reflective `setWallpaperComponent` when the permission is
     * held, then as the Shell, and last through `ACTION_CHANGE_LIVE_WALLPAPER`,
     * which shows a confirmation screen: we say so rather than claim it was silent.
     */
    private suspend fun applyLiveWallpaper(config: WallpaperConfig): OperationResult<WallpaperConfig> {
        if (holdsSetComponentPermission()) {
            // Reflection can fail because the method is missing or the call is refused. Either way
            // it is logged and the shell route is tried next.
            val done = runCatching {
                WallpaperManager::class.java
                    .getMethod(METHOD_SET_WALLPAPER_COMPONENT, ComponentName::class.java)
                    .invoke(WallpaperManager.getInstance(context), liveComponent)
                true
            }.onFailure { Log.w(TAG, "setWallpaperComponent failed: ${it.message}") }
                .getOrDefault(false)
            if (done) return OperationResult.Success(config, Strategy.PRIVILEGED_API)
        }

        if (setLiveWallpaperAsShell()) {
            return OperationResult.Success(config, Strategy.PRIVILEGED_API)
        }

        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, liveComponent)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity only opens the screen, so the result is Partial until the user confirms.
        // If no activity can take the intent, the feature is reported as absent.
        return runCatching {
            context.startActivity(intent)
            OperationResult.Partial(config, Strategy.PUBLIC_API, CapabilityReason.REQUIRES_USER_CONSENT)
        }.getOrElse {
            OperationResult.Partial(config, Strategy.EMULATED, CapabilityReason.FEATURE_NOT_ON_DEVICE)
        }
    }

    /**
     * Ask the system to set the live wallpaper, acting as the Shell.
     *
     * @return true only when the live wallpaper is showing afterwards.
     */
    private suspend fun setLiveWallpaperAsShell(): Boolean = withContext(Dispatchers.IO) {
        // Connects at most once here. If it is still not connected, this returns false so
        // applyLiveWallpaper moves on to the consent screen.
        if (!privilege.isConnected) privilege.connect()
        if (!privilege.isConnected) return@withContext false

        /*
         * Runs the probe class from our own APK through the shell, for the user
         * this app runs as.
         */
        val ownPath = context.applicationInfo.sourceDir
        // Android gives each user a block of 100000 uids, so uid 1010123 belongs to user 10.
        val peer = Process.myUid() / PER_USER_UID_RANGE
        val reply = privilege.exec(
            "app_process -Djava.class.path='$ownPath' /system/bin $PROBE_CLASS set " +
                "${liveComponent.flattenToString()} $peer",
            PROBE_TIMEOUT_MS,
        )?.output?.trim().orEmpty()

        // A success reply is not taken on its own; the current wallpaper is read back and must
        // show our component.
        if (!reply.contains(PROBE_SET)) {
            Log.w(TAG, "live wallpaper as shell: ${reply.ifEmpty { "no answer" }}")
            return@withContext false
        }
        imageApplier.current()?.liveComponent == liveComponent
    }

    private fun holdsSetComponentPermission(): Boolean =
        context.checkSelfPermission(PERMISSION_SET_WALLPAPER_COMPONENT) ==
            PackageManager.PERMISSION_GRANTED

    private suspend fun persist(config: WallpaperConfig) {
        context.wallpaperDataStore.edit {
            it[stringPreferencesKey(WallpaperConfig.keyOf(config.displayId, config.target))] = encode(config)
        }
    }

    fun encode(config: WallpaperConfig): String = JSONObject()
        .put("uri", config.uri)
        .put("kind", config.kind.name)
        .put("scale", config.scaleMode.name)
        .apply {
            // Null sourceUri and crop are left out of the JSON, and decode reads the missing
            // fields back as null.
            config.sourceUri?.let { put("source", it) }
            // Stored as "left,top,right,bottom".
            config.crop?.let { put("crop", "${it.left},${it.top},${it.right},${it.bottom}") }
        }
        .toString()

    /**
     * The key must be exactly "displayId:TARGET", for example "1:HOME", so a key with no colon or
     * with two colons yields null. Any parse error also yields null instead of throwing.
     */
    fun decode(key: String, value: String): WallpaperConfig? {
        val parts = key.split(':')
        if (parts.size != 2) return null
        return runCatching {
            val json = JSONObject(value)
            val displayId = parts[0].toInt()
            val target = WallpaperTarget.valueOf(parts[1])
            // A missing crop field reads as an empty string, so it parses to no numbers and the
            // crop is null. Anything other than four numbers also drops the crop while keeping the
            // config. For example "0.1,0.2,0.9,0.8" becomes WallpaperCrop(0.1, 0.2, 0.9, 0.8).
            val crop = json.optString("crop").split(',').mapNotNull { it.toFloatOrNull() }
                .takeIf { it.size == 4 }
                ?.let { WallpaperCrop(it[0], it[1], it[2], it[3]) }
            WallpaperConfig(
                displayId = displayId,
                target = target,
                uri = json.getString("uri"),
                kind = WallpaperKind.valueOf(json.getString("kind")),
                scaleMode = WallpaperScaleMode.valueOf(json.getString("scale")),
                sourceUri = json.optString("source").ifEmpty { null },
                crop = crop,
            )
        }.getOrNull()
    }

    private companion object {
        const val DEFAULT_DISPLAY_ID = 0

        const val TAG = "WallpaperRepository"
        const val METHOD_SET_WALLPAPER_COMPONENT = "setWallpaperComponent"
        const val PERMISSION_SET_WALLPAPER_COMPONENT = "android.permission.SET_WALLPAPER_COMPONENT"
        const val PER_USER_UID_RANGE = 100_000
        const val PROBE_TIMEOUT_MS = 15_000L
        const val PROBE_SET = "set=OK"
        val PROBE_CLASS: String = LiveWallpaperProbe::class.java.name
        /** Id of the image wallpaper last applied to the main screen. */
        val KEY_MAIN_IMAGE_ID = intPreferencesKey("main_image_wallpaper_id")

        const val FIELD_URI = "uri"
        const val FIELD_KIND = "kind"
        const val FIELD_SCALE = "scale"
        const val FIELD_SOURCE = "source"
        const val FIELD_CROP = "crop"
    }
}
