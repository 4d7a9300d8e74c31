package com.welriro.wolfos.ui.root

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AppLanguage
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.ui.components.ActionStackOverlay
import com.welriro.wolfos.ui.dashboard.DashboardScreen
import com.welriro.wolfos.ui.engine.EngineSoundScreen
import com.welriro.wolfos.ui.engine.LockedFeatureScreen
import com.welriro.wolfos.ui.files.FilesScreen
import com.welriro.wolfos.ui.home.HomeScreen
import com.welriro.wolfos.ui.home.HomeViewModel
import com.welriro.wolfos.ui.library.LibraryPage
import com.welriro.wolfos.ui.library.LibraryScreen
import com.welriro.wolfos.ui.mirrorings.MirroringsScreen
import com.welriro.wolfos.ui.mirrorings.MirroringsViewModel
import com.welriro.wolfos.ui.screens.ScreenTarget
import com.welriro.wolfos.ui.screens.ScreenTargetDialog
import com.welriro.wolfos.ui.settings.SettingsScreen
import com.welriro.wolfos.ui.settings.SettingsViewModel
import com.welriro.wolfos.ui.settings.UpdatePopup
import com.welriro.wolfos.ui.settings.UpdateViewModel
import com.welriro.wolfos.ui.sounds.SoundsScreen
import com.welriro.wolfos.ui.split.SplitScreen
import com.welriro.wolfos.ui.theming.ThemingScreen
import com.welriro.wolfos.ui.wallpaper.WallpaperScreen
import com.welriro.wolfos.ui.wallpaper.WallpaperViewModel

// Content of the root scaffold: the rail navigation, the header, the selected screen,
// the app target dialog, the split screen and the update popup.
// innerPadding pads the whole row; contentPadding is handed to each screen.
@Composable
fun AppRootContent(
    homeViewModel: HomeViewModel,
    mirroringsViewModel: MirroringsViewModel,
    wallpaperViewModel: WallpaperViewModel,
    verificationViewModel: VerificationViewModel,
    rootViewModel: RootViewModel,
    updateViewModel: UpdateViewModel,
    settingsViewModel: SettingsViewModel,
    destinationState: MutableState<Destination>,
    splitVisibleState: MutableState<Boolean>,
    screenTargetState: MutableState<ScreenTarget?>,
    appsState: State<AppCatalog>,
    libraryPage: LibraryPage,
    uiModeState: State<UiMode>,
    languageState: State<AppLanguage>,
    accessLevelState: State<AccessState>,
    engineAccessState: State<FeatureAccess>,
    soundsAccessState: State<FeatureAccess>,
    carState: State<CarSnapshot>,
    odometerState: State<String>,
    rangeState: State<String>,
    temperatureState: State<String>,
    pressureState: State<String>,
    contentPadding: PaddingValues,
    onScreenTargetDone: (ScreenTarget) -> Unit,
    innerPadding: PaddingValues,
) {
    // This value drives the rail's split toggle, and the split screen below reads the same state
    // again.
    val splitVisible = isSplitVisible(splitVisibleState)

    Row(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        verticalAlignment = Alignment.Top,
    ) {
        RailNav(
            selected = destinationOf(destinationState),
            onSelect = { selectDestination(destinationState, it) },
            splitVisible = splitVisible,
            onToggleSplit = { toggleSplit(splitVisibleState) },
            lockedDestinations = buildSet {
                // A destination is listed as locked only for FeatureAccess.Locked, so while access
                // is still Unknown the rail shows Engine and Sounds as unlocked.
                if (engineAccessOf(engineAccessState) is FeatureAccess.Locked) add(Destination.ENGINE)
                if (soundsAccessOf(soundsAccessState) is FeatureAccess.Locked) add(Destination.SOUNDS)
            },
        )
        // weight(1f) gives this column all the width the rail leaves.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
        ) {
            Header(
                uiMode = uiModeOf(uiModeState),
                onUiModeClick = { cycleUiMode(settingsViewModel, uiModeState) },
                appLanguage = languageOf(languageState),
                onLanguageClick = { toggleLanguage(settingsViewModel, languageState) },
                accessLevel = accessLevelOf(accessLevelState),
                onAccessClick = rootViewModel::onAccessClick,
                carStatus = carSnapshotOf(carState).status,
                odometer = odometerOf(odometerState),
                range = rangeOf(rangeState),
                temperature = temperatureOf(temperatureState),
                pressure = pressureOf(pressureState),
            )
            // weight(1f) gives the screen area all the height the header leaves.
            Box(modifier = Modifier.weight(1f)) {
                when (destinationOf(destinationState)) {
                    Destination.DASHBOARD -> DashboardScreen(contentPadding)
                    // The locked page gets the VIN and buy link carried by Locked, and
                    // verificationViewModel::recheck as featureKey.
                    Destination.ENGINE -> when (val access = engineAccessOf(engineAccessState)) {
                        FeatureAccess.Unlocked -> EngineSoundScreen(contentPadding)
                        is FeatureAccess.Locked -> LockedFeatureScreen(
                            vin = access.vin,
                            buyUrl = access.buyUrl,
                            featureKey = verificationViewModel::recheck,
                            innerPadding = contentPadding,
                        )
                        // While engine access is Unknown this area stays blank, showing neither
                        // the engine screen nor the locked page.
                        FeatureAccess.Unknown -> Box(modifier = Modifier.fillMaxSize())
                    }
                    // This branch passes its own title, body and QR strings, while the engine
                    // branch uses the LockedFeatureScreen defaults.
                    Destination.SOUNDS -> when (val access = soundsAccessOf(soundsAccessState)) {
                        FeatureAccess.Unlocked -> SoundsScreen(contentPadding)
                        is FeatureAccess.Locked -> LockedFeatureScreen(
                            vin = access.vin,
                            buyUrl = access.buyUrl,
                            featureKey = verificationViewModel::recheck,
                            innerPadding = contentPadding,
                            titleRes = R.string.sounds_locked_title,
                            bodyRes = R.string.sounds_locked_body,
                            qrCdRes = R.string.sounds_locked_qr_cd,
                        )
                        // Same as for the engine: Unknown access leaves a blank area until it
                        // resolves to Unlocked or Locked.
                        FeatureAccess.Unknown -> Box(modifier = Modifier.fillMaxSize())
                    }
                    Destination.APPS -> HomeScreen(contentPadding, viewModel = homeViewModel)
                    Destination.LIBRARY -> LibraryScreen(contentPadding, libraryPage)
                    Destination.Mirroring -> MirroringsScreen(contentPadding, viewModel = mirroringsViewModel)
                    Destination.WALLPAPER -> WallpaperScreen(contentPadding, viewModel = wallpaperViewModel)
                    Destination.FILES -> FilesScreen(contentPadding)
                    Destination.THEMING -> ThemingScreen(contentPadding)
                    Destination.SETTINGS -> SettingsScreen(contentPadding)
                }
                // Composed after the selected screen inside the same Box, so the overlay stacks
                // above it.
                ActionStackOverlay()
            }
        }
    }

    // The dialog is shown only while a target is set. onHomeScreen goes through dismissTarget,
    // which gets onScreenTargetDone, while onDismiss only clears the target and never calls it.
    screenTargetOf(screenTargetState)?.let { target ->
        ScreenTargetDialog(
            target = target,
            apps = appsOf(appsState).apps,
            onLaunch = { app -> launchApp(target, homeViewModel, mirroringsViewModel, screenTargetState, destinationState, app) },
            onHomeScreen = { dismissTarget(target, onScreenTargetDone, screenTargetState) },
            onDismiss = { clearTarget(screenTargetState) },
        )
    }

    // This is emitted outside the Row, so the caller's layout places it rather than the rail row.
    if (isSplitVisible(splitVisibleState)) {
        SplitScreen(onClose = { closeSplit(splitVisibleState) })
    }
    // Always composed; updateViewModel alone decides whether a popup appears.
    UpdatePopup(updateViewModel)
}
