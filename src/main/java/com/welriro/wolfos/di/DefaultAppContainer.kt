/*
 * Builds the app's object graph by hand: one container owns a single instance of each repository,
 * controller and helper and passes them to each other through constructors. Each component is a
 * Kotlin lazy delegate, so reading one builds it and everything it depends on, in dependency
 * order, whatever the declaration order in the class. PrivilegeManager, SettingsRepository and
 * LicenseGate are the inputs shared most widely. A few helpers are created inline and handed to a
 * single owner, while BydAutoSource and OutsideSpeakerRouter are each shared by two consumers.
 */
package com.welriro.wolfos.di

import android.app.Application
import android.content.Context

import com.welriro.wolfos.data.ambience.AmbienceController
import com.welriro.wolfos.data.ambient.DriverClusterController
import com.welriro.wolfos.data.ambient.PassengerAmbientController
import com.welriro.wolfos.data.apps.AppActionsRepository
import com.welriro.wolfos.data.apps.InstalledAppsRepository
import com.welriro.wolfos.data.bubble.BubbleController
import com.welriro.wolfos.data.cardata.BydAutoSource
import com.welriro.wolfos.data.cardata.CarServiceSource
import com.welriro.wolfos.data.cardata.CarStatusRepository
import com.welriro.wolfos.data.cardata.ShellDumpSource
import com.welriro.wolfos.data.cardata.VehicleDataResolver
import com.welriro.wolfos.data.climate.ClimateController
import com.welriro.wolfos.data.displays.DisplayRepository
import com.welriro.wolfos.data.engine.EngineSoundController
import com.welriro.wolfos.data.files.FilesRepository
import com.welriro.wolfos.data.gesture.ScreenSwipeController
import com.welriro.wolfos.data.hotspot.HotspotController
import com.welriro.wolfos.data.keeper.KeeperController
import com.welriro.wolfos.data.launcher.ScreenCleaner
import com.welriro.wolfos.data.launcher.ScreenJobs
import com.welriro.wolfos.data.launcher.ScreenMover
import com.welriro.wolfos.data.launcher.TaskQuery
import com.welriro.wolfos.data.launcher.WindowLauncher
import com.welriro.wolfos.data.library.LibraryRepository
import com.welriro.wolfos.data.library.VideoThumbnails
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.license.LicenseRepository
import com.welriro.wolfos.data.license.VinReader
import com.welriro.wolfos.data.mirror.MirrorHostClient
import com.welriro.wolfos.data.power.RestartController
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.roaming.RoamingController
import com.welriro.wolfos.data.settings.SettingsRepository
import com.welriro.wolfos.data.sound.DataStoreOutsideMemory
import com.welriro.wolfos.data.sound.ExteriorSpeaker
import com.welriro.wolfos.data.sound.OutsideSpeakerRouter
import com.welriro.wolfos.data.sound.SoundsController
import com.welriro.wolfos.data.split.SplitLauncher
import com.welriro.wolfos.data.update.UpdateRepository
import com.welriro.wolfos.data.wallpaper.ImageWallpaperApplier
import com.welriro.wolfos.data.wallpaper.SavedWallpapers
import com.welriro.wolfos.data.wallpaper.WallpaperCapabilityProbe
import com.welriro.wolfos.data.wallpaper.WallpaperMediaStore
import com.welriro.wolfos.data.wallpaper.WallpaperRepository
import com.welriro.wolfos.data.wheel.WheelKeyController

/**
 * Hand-wired [AppContainer]. Every component is created lazily on first access.
 */
class DefaultAppContainer(context: Context) : AppContainer {

    /**
     * Only the application context is kept, so the container does not retain whatever Context the
     * caller passed. The Application cast in bubbleController depends on this value being the
     * Application instance and would throw otherwise.
     */
    private val appContext = context.applicationContext

    /**
     * Many controllers and both license objects take this repository, so reading almost any of
     * them builds it first.
     */
    override val settingsRepository: SettingsRepository by lazy { SettingsRepository(appContext) }

    override val installedAppsRepository: InstalledAppsRepository by lazy {
        InstalledAppsRepository(appContext)
    }

    /**
     * Using privilege before its declaration works because a lazy delegate is resolved on first
     * read, not in declaration order.
     */
    override val appActionsRepository: AppActionsRepository by lazy {
        AppActionsRepository(appContext, privilege)
    }

    override val displayRepository: DisplayRepository by lazy {
        DisplayRepository(appContext, privilege)
    }

    /**
     * Kotlin's default lazy mode is synchronized, so concurrent first reads from several threads
     * still produce exactly one PrivilegeManager, which nearly every component here receives.
     */
    override val privilege: PrivilegeManager by lazy { PrivilegeManager(appContext) }

    /**
     * Reading windowLauncher also builds taskQuery (and through it mirrorHostClient),
     * splitLauncher and driverClusterController. It does not build wallpaperRepository, because
     * that controller only gets a lambda for it.
     */
    override val windowLauncher: WindowLauncher by lazy {
        WindowLauncher(
            appContext, privilege, taskQuery, splitLauncher, driverClusterController,
        )
    }

    override val taskQuery: TaskQuery by lazy {
        TaskQuery(privilege, mirrorHostClient)
    }

    /**
     * The lambda reads wallpaperRepository only when it is invoked. Passing the repository
     * directly would form a cycle, because building wallpaperRepository needs this controller. A
     * recursive read of the same lazy property would then rerun its initializer without end.
     */
    override val passengerAmbientController: PassengerAmbientController by lazy {
        // Wallpaper config for a display/target pair is resolved through the wallpaper repository.
        PassengerAmbientController(
            appContext, privilege, settingsRepository, licenseGate,
            { display, target -> wallpaperRepository.configFor(display, target) },
        )
    }

    /**
     * The same deferral applies here. This controller is also reached through windowLauncher, so
     * eager wiring would pull the whole wallpaper stack into the first window launch.
     */
    override val driverClusterController: DriverClusterController by lazy {
        // Wallpaper config for a display/target pair is resolved through the wallpaper repository.
        DriverClusterController(
            appContext, privilege, settingsRepository, licenseGate,
            { display, target -> wallpaperRepository.configFor(display, target) },
        )
    }

    override val bubbleController: BubbleController by lazy {
        BubbleController(appContext as Application, settingsRepository, privilege, licenseGate)
    }

    /**
     * Reading keeperController also builds passengerAmbientController and, through it,
     * licenseGate.
     */
    override val keeperController: KeeperController by lazy {
        KeeperController(
            appContext, privilege, settingsRepository, passengerAmbientController, licenseGate,
        )
    }

    override val screenSwipeController: ScreenSwipeController by lazy {
        ScreenSwipeController(
            appContext,
            privilege,
            displayRepository,
            windowLauncher,
            settingsRepository,
            licenseGate,
        )
    }

    override val wheelKeyController: WheelKeyController by lazy {
        WheelKeyController(appContext, privilege, settingsRepository, licenseGate)
    }

    override val wallpaperCapabilityProbe: WallpaperCapabilityProbe by lazy {
        WallpaperCapabilityProbe(appContext, passengerAmbientController, driverClusterController)
    }

    /**
     * savedWallpapers::owns is a bound reference, so savedWallpapers is created as soon as this
     * repository is built, not when owns is first called. ImageWallpaperApplier and
     * WallpaperMediaStore are made here and are reachable only through this repository.
     */
    override val wallpaperRepository: WallpaperRepository by lazy {
        WallpaperRepository(
            appContext,
            ImageWallpaperApplier(appContext),
            WallpaperMediaStore(appContext, savedWallpapers::owns),
            wallpaperCapabilityProbe,
            passengerAmbientController,
            driverClusterController,
            privilege,
        )
    }

    // One BYD source instance shared by the telemetry resolver and the climate
    // controller.
    private val bydAutoSource: BydAutoSource by lazy { BydAutoSource(privilege, appContext) }

    /**
     * The resolver and its CarServiceSource and ShellDumpSource instances exist only inside this
     * repository. The sources go in the listed order, with the shared BYD source first.
     */
    override val carStatusRepository: CarStatusRepository by lazy {
        CarStatusRepository(
            appContext,
            privilege,
            VehicleDataResolver(
                appContext,
                privilege,
                listOf(bydAutoSource, CarServiceSource(privilege), ShellDumpSource(privilege)),
            ),
        )
    }

    override val filesRepository: FilesRepository by lazy { FilesRepository(appContext, privilege) }

    override val hotspotController: HotspotController by lazy { HotspotController(appContext, privilege) }

    override val roamingController: RoamingController by lazy { RoamingController(appContext, privilege) }

    override val climateController: ClimateController by lazy {
        // This receives the same bydAutoSource object as the telemetry resolver, so whichever of
        // the two is read first creates the source for both.
        ClimateController(appContext, privilege, bydAutoSource)
    }

    override val restartController: RestartController by lazy {
        RestartController(privilege, appContext)
    }

    /**
     * Cleaner and mover get the same windowLauncher and taskQuery instances as everything else, so
     * reading either one builds the full window-launching chain.
     */
    override val screenCleaner: ScreenCleaner by lazy {
        ScreenCleaner(appContext, privilege, windowLauncher, taskQuery)
    }

    override val screenMover: ScreenMover by lazy {
        ScreenMover(appContext, privilege, windowLauncher, taskQuery)
    }

    override val screenJobs: ScreenJobs by lazy { ScreenJobs() }

    override val libraryRepository: LibraryRepository by lazy { LibraryRepository(appContext) }

    override val videoThumbnails: VideoThumbnails by lazy { VideoThumbnails(appContext) }

    override val savedWallpapers: SavedWallpapers by lazy { SavedWallpapers(appContext) }

    override val ambienceController: AmbienceController by lazy {
        AmbienceController(privilege, appContext)
    }

    /**
     * splitLauncher and windowLauncher share one taskQuery, which windowLauncher also receives
     * directly.
     */
    override val splitLauncher: SplitLauncher by lazy { SplitLauncher(privilege, taskQuery, settingsRepository) }

    override val mirrorHostClient: MirrorHostClient by lazy { MirrorHostClient(appContext, privilege) }

    /**
     * LicenseRepository and LicenseGate are separate objects backed by the same
     * settingsRepository.
     */
    override val licenseRepository: LicenseRepository by lazy { LicenseRepository(settingsRepository) }

    override val licenseGate: LicenseGate by lazy { LicenseGate(settingsRepository) }

    override val vinReader: VinReader by lazy { VinReader(appContext, privilege) }

    override val updateRepository: UpdateRepository by lazy { UpdateRepository() }

    /**
     * sourceDir is the path of the installed APK taken from ApplicationInfo. The same path is
     * passed to ExteriorSpeaker in the router below.
     */
    override val engineSoundController: EngineSoundController by lazy {
        // Shares the single outside speaker router with the other sound surfaces.
        EngineSoundController(
            appContext, privilege, licenseGate, outsideSpeakerRouter, appContext.applicationInfo.sourceDir,
        )
    }

    /**
     * ExteriorSpeaker and DataStoreOutsideMemory are created only here, are owned by the router
     * and are not exposed by the container.
     */
    override val outsideSpeakerRouter: OutsideSpeakerRouter by lazy {
        OutsideSpeakerRouter(
            ExteriorSpeaker(appContext, privilege, appContext.applicationInfo.sourceDir),
            DataStoreOutsideMemory(appContext),
        )
    }

    /**
     * This uses the same privilege, licenseGate and router instances as engineSoundController,
     * without the APK path.
     */
    override val soundsController: SoundsController by lazy {
        SoundsController(appContext, privilege, licenseGate, outsideSpeakerRouter)
    }
}
