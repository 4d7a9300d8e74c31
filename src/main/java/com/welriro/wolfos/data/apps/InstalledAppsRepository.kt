/*
 * Builds the list of launchable apps from the package manager, tags each with a category, system
 * flag, version name and icon, and publishes it through a state flow. start triggers the first
 * load and registers a package-change receiver whose events pass through a conflated channel and a
 * settle delay before calling refresh. refresh runs loads one at a time under a mutex and
 * publishes each result as it finishes. A load reads activities in parallel on a capped
 * dispatcher, then drops this app and duplicate ids and sorts by label with the default locale's
 * collator.
 */
package com.welriro.wolfos.data.apps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.service.media.MediaBrowserService
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.welriro.wolfos.core.model.AppCategory
import com.welriro.wolfos.core.model.CarApp
import java.text.Collator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Enumerates launcher apps, classifies them, and streams the result.
 *
 * [start] is idempotent. [apps] holds null until the first load has finished.
 */
class InstalledAppsRepository(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    private val selfPackage: String = context.packageName
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    /**
     * Guards start so the first load and receiver registration happen once per instance.
     */
    private val started = AtomicBoolean(false)
    private val loadMutex = Mutex()
    /**
     * A conflated channel holds at most one pending signal, so a burst of broadcasts collapses
     * into one and sending never waits.
     */
    private val packageChanges = Channel<Unit>(Channel.CONFLATED)

    /**
     * Shares the IO threads but lets at most PARALLEL_READS toCarApp reads run at the same time.
     */
    private val readDispatcher = ioDispatcher.limitedParallelism(PARALLEL_READS)

    private val _apps = MutableStateFlow<List<CarApp>?>(null)
    val apps: StateFlow<List<CarApp>?> = _apps.asStateFlow()

    fun start() {
        // Only the first caller flips false to true; later or concurrent calls return at once.
        if (!started.compareAndSet(false, true)) return
        scope.launch { refresh() }
        watchPackageChanges()
    }

    /** Enumerates the launcher and publishes the result. Safe to call directly. */
    suspend fun refresh(): List<CarApp> = loadMutex.withLock {
        // The lock spans both load and publish, so loads never overlap and a newer snapshot cannot
        // be replaced by one from an earlier load.
        val snapshot = loadApps()
        _apps.value = snapshot
        snapshot
    }

    private fun watchPackageChanges() {
        val filter =
            IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addAction(Intent.ACTION_PACKAGE_CHANGED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addDataScheme("package")
            }
        // RECEIVER_NOT_EXPORTED: nothing outside this app should be able to touch it.
        ContextCompat.registerReceiver(
            context,
            object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    // trySend does not suspend, so the receiver callback returns immediately.
                    packageChanges.trySend(Unit)
                }
            },
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // A bulk update fires an event per package in quick succession;
        // let them settle, then re-read once.
        scope.launch {
            // Traced burst: the first event starts the 500 ms wait, events two to five arrive
            // meanwhile and conflate into one pending signal, tryReceive drops it, and a single
            // refresh follows.
            for (unused in packageChanges) {
                delay(PACKAGE_CHANGE_SETTLE_MS)
                packageChanges.tryReceive()
                refresh()
            }
        }
    }

    /**
     * Moves the blocking PackageManager calls onto ioDispatcher whatever thread the caller is on.
     */
    private suspend fun loadApps(): List<CarApp> = withContext(ioDispatcher) {
        val pm = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activities = queryLauncherActivities(pm, launcherIntent)
        val mediaPackages = mediaBrowserPackages(pm)
        // One app can own several launcher activities, so version names are cached by package
        // rather than read once per activity.
        val versionNames = ConcurrentHashMap<String, String>()
        // Results are awaited in the original query order, failed conversions dropped, then the
        // first entry per id kept and the rest sorted by collator so accented and mixed-case
        // labels order naturally.
        val collator = Collator.getInstance()

        // Bounded parallelism: at most PARALLEL_READS activities are read at once.
        activities
            .map { async(readDispatcher) { it.toCarApp(pm, mediaPackages, versionNames) } }
            .awaitAll()
            .asSequence()
            .filterNotNull()
            .filter { it.packageName != selfPackage }
            .distinctBy { it.id }
            .sortedWith(compareBy(collator) { it.label })
            .toList()
    }

    /**
     * Packages that expose a MediaBrowserService; used only to override the category to AUDIO.
     */
    private fun mediaBrowserPackages(pm: PackageManager): Set<String> {
        val intent = Intent(MediaBrowserService.SERVICE_INTERFACE)
        val services =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentServices(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") pm.queryIntentServices(intent, 0)
            }
        // Entries without serviceInfo are skipped; the set makes each membership test constant
        // time.
        return services.mapNotNull { it.serviceInfo?.packageName }.toSet()
    }

    private fun queryLauncherActivities(pm: PackageManager, intent: Intent): List<ResolveInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") pm.queryIntentActivities(intent, 0)
        }

    private fun ResolveInfo.toCarApp(
        pm: PackageManager,
        mediaPackages: Set<String>,
        versionNames: MutableMap<String, String>,
    ): CarApp? {
        // A ResolveInfo without an activity yields null, which the load drops.
        val info = activityInfo ?: return null
        // May be null; isSystemApp and categoryOf accept a nullable receiver and fall back to
        // false and OTHER.
        val app = info.applicationInfo
        val label = loadLabel(pm).toString()
        return CarApp(
            // Never show a blank cell, even for a malformed label.
            label = label.ifBlank { info.packageName },
            packageName = info.packageName,
            activityName = info.name,
            // Optional; null if loading or converting the icon fails.
            icon = runCatching { loadIcon(pm).toBitmap(ICON_SIZE_PX, ICON_SIZE_PX).asImageBitmap() }.getOrNull(),
            category =
                // Apps exposing a MediaBrowserService count as audio, whatever their declared category.
                if (info.packageName in mediaPackages) AppCategory.AUDIO else app.categoryOf(),
            isSystem = app.isSystemApp(),
            sourceDir = app?.sourceDir,
            versionName = pm.versionNameOf(info.packageName, versionNames),
        )
    }

    /**
     * True when either the system flag or the updated-system flag is set; a null info gives false.
     */
    private fun ApplicationInfo?.isSystemApp(): Boolean =
        this?.run { flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 } == true

    private fun PackageManager.versionNameOf(
        packageName: String,
        versionNames: MutableMap<String, String>,
    ): String? {
        // A failed lookup or missing name is stored as an empty string, so later activities of the
        // same package reuse it instead of asking the package manager again.
        val resolved =
            versionNames.getOrPut(packageName) {
                runCatching { getPackageInfo(packageName, 0).versionName }.getOrNull().orEmpty()
            }
        // Empty or blank cached names become null for the caller.
        return resolved.ifBlank { null }
    }

    /**
     * Maps the declared platform category; null info and any unlisted category give OTHER.
     */
    private fun ApplicationInfo?.categoryOf(): AppCategory =
        when (this?.category) {
            ApplicationInfo.CATEGORY_GAME -> AppCategory.GAME
            ApplicationInfo.CATEGORY_AUDIO -> AppCategory.AUDIO
            ApplicationInfo.CATEGORY_VIDEO -> AppCategory.VIDEO
            ApplicationInfo.CATEGORY_IMAGE -> AppCategory.IMAGE
            ApplicationInfo.CATEGORY_SOCIAL -> AppCategory.SOCIAL
            ApplicationInfo.CATEGORY_NEWS -> AppCategory.NEWS
            ApplicationInfo.CATEGORY_MAPS -> AppCategory.MAPS
            ApplicationInfo.CATEGORY_PRODUCTIVITY -> AppCategory.PRODUCTIVITY
            ApplicationInfo.CATEGORY_ACCESSIBILITY -> AppCategory.ACCESSIBILITY
            else -> AppCategory.OTHER
        }

    private companion object {
        /** Upper bound on launcher activities read concurrently. */
        const val PARALLEL_READS = 4

        /**
         * Icons are rasterized to square bitmaps of this many pixels per side.
         */
        const val ICON_SIZE_PX = 144

        /** Package-change bursts coalesce before reading anything back. */
        const val PACKAGE_CHANGE_SETTLE_MS = 500L
    }
}
