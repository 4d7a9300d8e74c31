/*
 * Declares an interface that gathers the app's data-layer objects as read-only properties,
 * covering car status, settings, screen launching and moving, sound, licensing, wheel keys and
 * more. Code that needs one of these objects can depend on this interface instead of building the
 * object itself, so the implementing class decides how and when each one is created. The interface
 * declares no methods and imposes no call order between its members.
 */
package com.welriro.wolfos.di

import com.welriro.wolfos.data.ambience.AmbienceController
import com.welriro.wolfos.data.ambient.DriverClusterController
import com.welriro.wolfos.data.ambient.PassengerAmbientController
import com.welriro.wolfos.data.apps.AppActionsRepository
import com.welriro.wolfos.data.apps.InstalledAppsRepository
import com.welriro.wolfos.data.bubble.BubbleController
import com.welriro.wolfos.data.cardata.CarStatusRepository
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
import com.welriro.wolfos.data.sound.OutsideSpeakerRouter
import com.welriro.wolfos.data.sound.SoundsController
import com.welriro.wolfos.data.split.SplitLauncher
import com.welriro.wolfos.data.update.UpdateRepository
import com.welriro.wolfos.data.wallpaper.SavedWallpapers
import com.welriro.wolfos.data.wallpaper.WallpaperCapabilityProbe
import com.welriro.wolfos.data.wallpaper.WallpaperRepository
import com.welriro.wolfos.data.wheel.WheelKeyController

/** The single source of the app's data repositories/controllers. */
interface AppContainer {
    /**
     * Every member is a val, so callers can read a dependency through this interface but never
     * reassign it. Whether two reads return the same instance is up to the implementing class.
     */
    val carStatusRepository: CarStatusRepository
    val installedAppsRepository: InstalledAppsRepository
    val appActionsRepository: AppActionsRepository
    val settingsRepository: SettingsRepository
    val restartController: RestartController
    val libraryRepository: LibraryRepository
    val mirrorHostClient: MirrorHostClient
    val privilege: PrivilegeManager
    val wallpaperRepository: WallpaperRepository
    val wallpaperCapabilityProbe: WallpaperCapabilityProbe
    val videoThumbnails: VideoThumbnails
    val savedWallpapers: SavedWallpapers
    val climateController: ClimateController
    val displayRepository: DisplayRepository
    val windowLauncher: WindowLauncher
    val screenJobs: ScreenJobs
    val screenCleaner: ScreenCleaner
    val screenMover: ScreenMover
    val taskQuery: TaskQuery
    val engineSoundController: EngineSoundController
    val outsideSpeakerRouter: OutsideSpeakerRouter
    val soundsController: SoundsController
    val licenseRepository: LicenseRepository
    val licenseGate: LicenseGate
    val updateRepository: UpdateRepository
    val splitLauncher: SplitLauncher
    val wheelKeyController: WheelKeyController
    val screenSwipeController: ScreenSwipeController
    val keeperController: KeeperController
    val ambienceController: AmbienceController
    val passengerAmbientController: PassengerAmbientController
    val driverClusterController: DriverClusterController
    val hotspotController: HotspotController
    val roamingController: RoamingController
    val bubbleController: BubbleController
    val filesRepository: FilesRepository
    /**
     * None of these properties has a default getter, so adding a member here means every
     * implementing class must override it before it will compile.
     */
    val vinReader: VinReader
}
