package com.welriro.wolfos.data.apps

import android.app.ActivityOptions
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import com.welriro.wolfos.MainActivity
import com.welriro.wolfos.core.model.AppActionResult
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.InstallOutcome
import com.welriro.wolfos.data.privilege.PrivilegedShell
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Acts on an app from the dock's context menu: exports its APK, opens its settings screen,
 * clears its data, uninstalls it, and installs APKs handed to the dock.
 *
 * Each action tries the privileged shell or the normal API first and falls back to the other
 * route, or to a system screen, when the first one fails.
 */
class AppActionsRepository(
    private val context: Context,
    private val adb: PrivilegedShell,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    private val sessionInstaller = SessionInstaller(adb)

    /** The user this app is running as. */
    val ownUserId: Int = android.os.Process.myUid() / PER_USER_RANGE

    /**
     * Copies the APK to the device's public Downloads folder; when the APK isn't readable by
     * this app, the shell copies it there instead.
     */
    suspend fun exportApk(app: CarApp): AppActionResult = withContext(ioDispatcher) {
        // A missing or blank source path fails without a cause.
        val source = app.sourceDir?.takeIf { it.isNotBlank() } ?: return@withContext AppActionResult.Failed()
        val fileName = exportFileName(app)
        runCatching {
            val file = File(source)
            if (file.canRead()) {
                writeToDownloads(fileName) { output -> file.inputStream().use { input -> input.copyTo(output) } }
                AppActionResult.Done(fileName)
            } else {
                // Not readable by us: let the shell copy it.
                val exported = adb.exec("cp \"$source\" \"$PUBLIC_DOWNLOADS/$fileName\"")
                if (exported?.success == true) AppActionResult.Done(fileName) else AppActionResult.Failed()
            }
        }.getOrElse {
            Log.w(TAG, "exportApk failed for ${app.packageName}: ${it.message}")
            AppActionResult.Failed(it)
        }
    }

    /** Opens the app's system settings screen, on [displayId] when given; the shell is the fallback. */
    fun openAppSettings(app: CarApp, displayId: Int?): AppActionResult {
        val activityIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", app.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val viaContext = runCatching {
            context.startActivity(activityIntent, activityOptions(displayId))
            AppActionResult.Delegated
        }
        // Success returns at once. On failure the shell is tried, and a final failure reports the
        // context's exception rather than the shell's.
        viaContext.exceptionOrNull().also { failure ->
            if (failure == null) return AppActionResult.Delegated
            Log.w(TAG, "openAppSettings failed: ${failure.message}")
        }

        val viaShell = adb.exec(
            "am start -a ${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} " +
                "-d $PACKAGE_PREFIX${app.packageName}${displayArg(displayId)}",
        )
        return if (viaShell?.success == true) AppActionResult.Delegated
        else AppActionResult.Failed(viaContext.exceptionOrNull())
    }

    suspend fun clearData(app: CarApp): AppActionResult = withContext(ioDispatcher) {
        val cleared = adb.exec("pm clear ${app.packageName}")
        // The fallback returns Delegated rather than Done, since the user still has to clear the
        // data on the settings screen.
        if (cleared?.success == true) AppActionResult.Done(app.label) else openAppSettings(app, displayId = null)
    }

    /**
     * Uninstalls the app for the current user through the shell; when that is refused, the
     * system uninstall dialog is opened instead.
     */
    suspend fun uninstall(app: CarApp): AppActionResult = withContext(ioDispatcher) {
        val userId = adb.currentUserId()
        val forUser = userId?.let { " --user $it" }.orEmpty()
        val silent = adb.exec("pm uninstall$forUser ${app.packageName}", timeoutMs = UNINSTALL_TIMEOUT_MS)
        // Both a zero exit and "Success" in the output are required before the silent uninstall
        // counts as done.
        if (silent?.success == true && silent.output.contains("Success", ignoreCase = true)) {
            return@withContext AppActionResult.Done(app.label)
        }
        Log.w(TAG, "pm uninstall ${app.packageName} failed: ${silent?.output?.trim()}")

        val intent = Intent(Intent.ACTION_DELETE)
            .setData(Uri.fromParts("package", app.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val outcome = runCatching { context.startActivity(intent); AppActionResult.Delegated }
        outcome.exceptionOrNull()?.let { Log.w(TAG, "uninstall intent failed: ${it.message}") }
        outcome.getOrElse { AppActionResult.Failed(it) }
    }

    /**
     * Installs one APK for [targetUserId], or for the user on [displayId], or for the current
     * user. A `file:` URI is read where it lies; anything else is first copied into the cache.
     *
     * The installer session is tried first, and `pm install` from a staged copy when the
     * session isn't supported. With [grantAll], an update of this app itself carries its grants
     * and a restart of [MainActivity] as the session's post-install script; any other
     * successful install is followed by the grant script.
     */
    suspend fun installApk(
        uri: Uri,
        displayId: Int?,
        targetUserId: Int? = null,
        grantAll: Boolean = false,
        onProgress: (Float) -> Unit,
        onInstalling: (String?) -> Unit,
    ): InstallOutcome = withContext(ioDispatcher) {
        val local = localFile(uri)
        val apk = local
            ?: runCatching { stageApk(uri, onProgress) }
                .onFailure { Log.w(TAG, "staging APK failed: ${it.message}") }
                .getOrNull()
            ?: return@withContext InstallOutcome.Failed(null)
        try {
            // A file that isn't an APK is reported before the shell is checked.
            val archive = parseArchive(apk) ?: return@withContext InstallOutcome.NotAnApk
            if (!adb.isConnected) return@withContext InstallOutcome.NoPrivilege
            onInstalling(archive.label)

            // User order: explicit target, then the user on the display, then the shell's current
            // user. When all are null, no `--user` is passed and `pm` picks its default.
            val user = targetUserId
                ?: displayId?.let(::userIdForDisplay)
                ?: adb.currentUserId()
            Log.d(TAG, "install: displayId=$displayId targetUser=$user")

            // An update of this app replaces the package it runs from, so the grants and the
            // restart are handed to the session as its post-install script instead of running from
            // this process afterwards.
            val onSelf = archive.packageName == context.packageName
            val selfUpdate = onSelf && grantAll

            val shellScript = when {
                selfUpdate -> selfUpdateScript(archive, user)
                else -> null
            }
            val committed = sessionInstaller.install(apk, user, afterCommit = shellScript)
            val result = when (committed) {
                SessionInstaller.Result.Installed -> InstallOutcome.Installed(archive.label)
                is SessionInstaller.Result.Refused -> InstallOutcome.Failed(committed.reason)
                // Only an unsupported session falls back to `pm install`. A refusal is final and
                // keeps the session's reason.
                SessionInstaller.Result.Unsupported -> stagedInstall(apk, archive.label, user)
            }

            // A self-update already carries its grants in the session's script.
            if (grantAll && shellScript == null && result is InstallOutcome.Installed) {
                grantEverything(archive, user)
            }
            result
        } finally {
            // Only a cache copy is deleted. A `file:` URI's own file is installed in place and
            // must survive, so `apk` equals `local` then.
            if (apk != local) apk.delete()
        }
    }

    /** `pm install` from a copy pushed into the shell's staging directory. */
    private fun stagedInstall(apk: File, label: String?, userId: Int?): InstallOutcome {
        // The file name goes inside a quoted shell command, so odd characters become underscores:
        // "my app (1).apk" becomes "my_app__1_.apk".
        val staged = "$SHELL_STAGING_DIR/${apk.name.replace(UNSAFE_FILENAME_CHARS, "_")}"
        if (!adb.pushFile(apk, staged)) return InstallOutcome.Failed("failed to stage APK")

        val user = userId?.let { " --user $it" }.orEmpty()
        // `-g` grants runtime permissions, `-r` replaces an existing install, `-t` allows test
        // packages, `-d` allows a version downgrade.
        val result = adb.exec("pm install -g -r -t -d$user \"$staged\"", timeoutMs = INSTALL_TIMEOUT_MS)
        // The staged copy is removed whatever the result.
        adb.exec("rm -f \"$staged\"")

        if (result == null) return InstallOutcome.Failed(null)
        // Unlike uninstall, only the "Success" text decides here; the exit status isn't checked.
        return if (result.output.contains("Success", ignoreCase = true)) {
            InstallOutcome.Installed(label)
        } else {
            InstallOutcome.Failed(lastReasonLine(result.output))
        }
    }

    /** The file behind a readable `file:` URI, so it can be installed without a copy. */
    private fun localFile(uri: Uri): File? {
        // Only `file:` URIs are used in place; `content:` and other schemes are copied first.
        if (uri.scheme != ContentResolver.SCHEME_FILE) return null
        val file = uri.path?.let(::File) ?: return null
        return file.takeIf { it.isFile && it.canRead() }
    }

    /** Per user: whether the package is installed, null when the shell couldn't tell. */
    suspend fun installedForUsers(packageName: String, userIds: Collection<Int>): Map<Int, Boolean?> =
        withContext(ioDispatcher) {
            userIds.associateWith { isInstalledForUser(packageName, it) }
        }

    /**
     * Makes an installed app available to one more user: `pm install-existing` first, and
     * when that doesn't take, `pm install` of the APK files this user has for it.
     */
    suspend fun installForUser(app: CarApp, userId: Int): InstallOutcome = withContext(ioDispatcher) {
        if (!adb.isConnected) return@withContext InstallOutcome.NoPrivilege
        val pkg = app.packageName
        // Already installed for that user: nothing to do.
        if (isInstalledForUser(pkg, userId) == true) {
            return@withContext InstallOutcome.Installed(app.label)
        }
        val reveal = adb.exec("pm install-existing --user $userId $pkg", timeoutMs = INSTALL_TIMEOUT_MS)
        if (isInstalledForUser(pkg, userId) == true) return@withContext InstallOutcome.Installed(app.label)
        Log.w(TAG, "pm install-existing $pkg for user $userId failed: ${reveal?.output?.trim()}")

        // Install the APK files of our own user's copy for that user; a failure reports the
        // shell's own reason.
        val paths = adb.exec("pm path --user $ownUserId $pkg")
            ?.output?.lineSequence().orEmpty()
            .map { it.trim() }.filter { it.startsWith(PACKAGE_PREFIX) }
            .map { it.removePrefix(PACKAGE_PREFIX) }.toList()
        val result = if (paths.isNotEmpty()) {
            val args = paths.joinToString(" ") { "\"$it\"" }
            adb.exec("pm install -r -t --user $userId $args", timeoutMs = INSTALL_TIMEOUT_MS)
        } else null
        if (isInstalledForUser(pkg, userId) == true) return@withContext InstallOutcome.Installed(app.label)
        Log.w(TAG, "pm install $pkg for user $userId failed: ${result?.output?.trim()}")

        // The reason comes from `pm install` when it ran, else from `install-existing`. It is null
        // when neither gave output.
        InstallOutcome.Failed((result ?: reveal)?.output?.let { lastReasonLine(it) })
    }

    /** The last non-empty line of a shell output. */
    private fun lastReasonLine(output: String): String? =
        output.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }

    /**
     * Whether [packageName] is installed for [userId], read from `pm list packages`; `null`
     * when the shell gave no answer.
     */
    private fun isInstalledForUser(packageName: String, userId: Int): Boolean? {
        val result = adb.exec("pm list packages --user $userId $packageName") ?: return null
        // A failed command gives null rather than false, so "unknown" stays apart from "not
        // installed".
        if (!result.success) return null
        return result.output.lineSequence()
            .any { it.trim() == "$PACKAGE_PREFIX$packageName" }
    }

    /** Runs the grant script for the installed archive and logs what the shell refused. */
    private fun grantEverything(archive: Archive, userId: Int?) {
        val packageName = archive.packageName ?: return
        val script = grantScript(archive, userId) ?: return
        val result = adb.exec(script, timeoutMs = GRANT_TIMEOUT_MS)
        // Empty output means no command echoed a refusal.
        Log.d(TAG, "grant all for $packageName: ${result?.output?.trim()?.ifEmpty { "everything granted" }}")
    }

    /** The grant script followed by a start of [MainActivity], run after updating this app itself. */
    private fun selfUpdateScript(archive: Archive, userId: Int?): String {
        val forUser = userId?.let { " --user $it" }.orEmpty()
        val component = context.packageName + "/" + MainActivity::class.java.name
        return listOfNotNull(grantScript(archive, userId), "am start$forUser -n $component").joinToString("\n")
    }

    /**
     * Everything the install itself doesn't grant, as one shell script: requested permissions,
     * special-access app-ops, DND access, notification listeners and background execution.
     */
    private fun grantScript(archive: Archive, userId: Int?): String? {
        // Without a package name that matches SAFE_NAME there is no script at all, so a
        // self-update then only restarts.
        val pkg = archive.packageName?.takeIf { SAFE_NAME.matches(it) } ?: return null
        val forUser = userId?.let { " --user $it" }.orEmpty()

        // Requested permissions: `pm grant` each one; what it refuses is reported.
        val toGrant = archive.permissions.filter { SAFE_NAME.matches(it) }.toSet()

        val commands = buildList {
            for (permission in toGrant) add("pm grant$forUser $pkg $permission")

            // Special-access permissions are app-ops and must be switched explicitly.
            for ((permission, op) in SPECIAL_ACCESS) {
                if (permission in toGrant) add("appops set$forUser $pkg $op allow")
            }
            if ("android.permission.ACCESS_NOTIFICATION_POLICY" in toGrant) {
                // `allow_dnd` and `allow_listener` take the user as a trailing positional
                // argument, not `--user`.
                add("cmd notification allow_dnd $pkg${userId?.let { " $it" }.orEmpty()}")
            }

            // Notification listeners can't be enabled by a normal grant; allow each declared one.
            for (listener in archive.notificationListeners.filter { SAFE_NAME.matches(it) }) {
                add("cmd notification allow_listener $pkg/$listener${userId?.let { " $it" }.orEmpty()}")
            }

            // Keep the app running: background execution, picture-in-picture, doze
            // exemption and the active standby bucket.
            add("appops set$forUser $pkg RUN_IN_BACKGROUND allow")
            add("appops set$forUser $pkg RUN_ANY_IN_BACKGROUND allow")
            add("appops set$forUser $pkg PICTURE_IN_PICTURE allow")
            add("cmd deviceidle whitelist +$pkg")
            add("am set-standby-bucket$forUser $pkg active")
        }

        // A refused command is reported instead of staying silent.
        return commands.joinToString("\n") { "$it >/dev/null 2>&1 || echo \"refused: $it\"" }
    }

    /** Reads label, package name, requested permissions and notification listeners of an APK file. */
    private fun parseArchive(apk: File): Archive? {
        val packageManager = context.packageManager
        val info = runCatching {
            packageManager.getPackageArchiveInfo(
                apk.absolutePath,
                PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES,
            )
        }.getOrNull() ?: return null

        // A notification listener is a service protected by BIND_NOTIFICATION_LISTENER_SERVICE;
        // enabling it is `cmd notification allow_listener`.
        val listeners = info.services.orEmpty()
            .filter { it.permission == "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE" }
            .map { it.name }
        val permissions = info.requestedPermissions?.toList().orEmpty()
        val appInfo = info.applicationInfo ?: return Archive(label = null, packageName = info.packageName, permissions = permissions, notificationListeners = listeners)
        // `loadLabel` reads resources from `sourceDir`, which archive info leaves unset, so both
        // paths are pointed at the APK.
        appInfo.sourceDir = apk.absolutePath
        appInfo.publicSourceDir = apk.absolutePath

        val staged = runCatching { appInfo.loadLabel(packageManager).toString() }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        return Archive(
            label = staged,
            packageName = info.packageName,
            permissions = permissions,
            notificationListeners = listeners,
        )
    }

    private data class Archive(
        val label: String?,
        val packageName: String? = null,
        val permissions: List<String> = emptyList(),
        val notificationListeners: List<String> = emptyList(),
    )

    /** Copies the content behind [uri] into the cache, reporting progress when its size is known. */
    private fun stageApk(uri: Uri, onProgress: (Float) -> Unit): File {
        val cacheDirectory = File(context.cacheDir, "install").apply { mkdirs() }
        val staged = File(cacheDirectory, "staged-${System.currentTimeMillis()}.apk")
        /**
         * -1 means unknown, and then no progress is reported.
         */
        val total = contentLength(uri)

        val stream = context.contentResolver.openInputStream(uri) ?: error("cannot open $uri")
        stream.use { input ->
            staged.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    copied += read
                    // The reported size can be smaller than what is read, so the fraction is
                    // capped: 4096 of 16384 bytes is 0.25.
                    if (total > 0) onProgress((copied.toFloat() / total).coerceIn(0f, 1f))
                }
            }
        }
        return staged
    }

    private fun contentLength(uri: Uri): Long = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.SIZE)
            // -1 when the provider has no size column or no row.
            if (column >= 0 && cursor.moveToFirst()) cursor.getLong(column) else -1L
        } ?: -1L
    }.getOrDefault(-1L)

    /**
     * Which user is on [displayId]: read from the car occupant zone service, or else from the
     * tasks listed under that display in the window dump.
     */
    private fun userIdForDisplay(displayId: Int): Int? {
        val dump = adb.exec("dumpsys car_occupant_zone_service")?.output
        if (dump != null) {
            // The line must carry both the display id and a user id; the first such line wins.
            val zone = dump.lineSequence().firstOrNull { line ->
                DISPLAY_ID_PATTERN.find(line)?.groupValues?.get(1)?.toIntOrNull() == displayId &&
                    USER_ID_PATTERN.containsMatchIn(line)
            }
            if (zone != null) return USER_ID_PATTERN.find(zone)?.groupValues?.get(1)?.toIntOrNull()
        }

        // Fallback: the user of the first task listed under the display.
        val window = adb.exec("dumpsys window displays")?.output ?: return null
        // Each display header resets the flag, so tasks under other displays are skipped. The
        // first `U=` found under ours is returned.
        var ourDisplay = false
        for (line in window.lineSequence()) {
            val display = WINDOW_DISPLAY_PATTERN.find(line)
            if (display != null) {
                ourDisplay = display.groupValues[1].toIntOrNull() == displayId
                continue
            }
            if (ourDisplay) TASK_USER_PATTERN.find(line)?.let { return it.groupValues[1].toIntOrNull() }
        }
        return null
    }

    /** Copies [write]'s bytes into Downloads. Pending until done, so nothing reads half an APK. */
    private fun writeToDownloads(fileName: String, write: (OutputStream) -> Unit) {
        val resolver = context.contentResolver
        val pending = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, APK_MIME)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // IS_PENDING keeps the entry hidden from other apps until it is cleared below.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, pending)
            ?: error("cannot create Downloads entry")
        try {
            resolver.openOutputStream(uri)?.use(write) ?: error("cannot open $uri")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Throwable) {
            // Any failure removes the pending entry so no partial APK stays in Downloads. The
            // rethrow reaches exportApk's runCatching.
            resolver.delete(uri, null, null)
            throw e
        }
    }

    private fun exportFileName(app: CarApp): String {
        // "My App!" with version "1.2 beta" gives "My_App-1.2_beta.apk". A label made only of
        // unsafe characters falls back to the package name.
        val base = app.label.replace(UNSAFE_FILENAME_CHARS, "_").trim('_', ' ').ifBlank { app.packageName }
        val version = app.versionName?.replace(UNSAFE_FILENAME_CHARS, "_")
        return (if (version.isNullOrBlank()) base else "$base-$version") + ".apk"
    }

    /** Launch options that put the activity on [displayId] when one is given. */
    private fun activityOptions(displayId: Int?): Bundle {
        val options = ActivityOptions.makeBasic()
        // With no display the system chooses where the activity opens.
        displayId?.let(options::setLaunchDisplayId)
        return options.toBundle()
    }

    /**
     * The leading space lets the argument be appended straight after the URI.
     */
    private fun displayArg(displayId: Int?) = displayId?.let { " --display $it" }.orEmpty()

    private companion object {
        const val TAG = "AppActionsRepository"
        const val APK_MIME = "application/vnd.android.package-archive"
        const val PACKAGE_PREFIX = "package:"
        // Where files are pushed for `pm install`.
        const val SHELL_STAGING_DIR = "/data/local/tmp"
        const val PUBLIC_DOWNLOADS = "/sdcard/Download"
        const val PER_USER_RANGE = 100_000
        const val UNINSTALL_TIMEOUT_MS = 60_000L
        const val INSTALL_TIMEOUT_MS = 180_000L
        const val GRANT_TIMEOUT_MS = 60_000L

        val UNSAFE_FILENAME_CHARS = Regex("[^A-Za-z0-9._\\-]")
        // Package and permission names are interpolated into shell commands, so they are
        // matched against a strict identifier pattern rather than trusted from a manifest.
        val SAFE_NAME = Regex("[A-Za-z0-9_.]+")

        val DISPLAY_ID_PATTERN = Regex("""displayId=(\d+)""")
        val USER_ID_PATTERN = Regex("""userId=(\d+)""")

        // Used when the occupant zone service gives no answer.
        val WINDOW_DISPLAY_PATTERN = Regex("""Display:\s+mDisplayId=(\d+)""")
        // The word boundaries keep `U=` from matching inside a longer key.
        val TASK_USER_PATTERN = Regex("""\bU=(\d+)\b""")
        // Permission → the app-op that has to be set for it.
        val SPECIAL_ACCESS = mapOf(
            "android.permission.SYSTEM_ALERT_WINDOW" to "SYSTEM_ALERT_WINDOW",
            "android.permission.WRITE_SETTINGS" to "WRITE_SETTINGS",
            "android.permission.REQUEST_INSTALL_PACKAGES" to "REQUEST_INSTALL_PACKAGES",
            "android.permission.PACKAGE_USAGE_STATS" to "GET_USAGE_STATS",
            "android.permission.MANAGE_EXTERNAL_STORAGE" to "MANAGE_EXTERNAL_STORAGE",
            "android.permission.SCHEDULE_EXACT_ALARM" to "SCHEDULE_EXACT_ALARM",
            "android.permission.MANAGE_MEDIA" to "MANAGE_MEDIA",
            "android.permission.USE_FULL_SCREEN_INTENT" to "USE_FULL_SCREEN_INTENT",
        )
    }
}
