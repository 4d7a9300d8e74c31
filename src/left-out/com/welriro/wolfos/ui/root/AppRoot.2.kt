/*
 * Builds the app's root Compose content in stages: a connection gate shows until access is
 * CONNECTED (unless DevFlags.skipPrivilege is set), then a verification gate shows until the state
 * is Unlocked, and only after both does it create the feature view models and the main Scaffold.
 * Navigation emitted by the home and mirrorings view models, plus an optional pending request
 * name, all write one saveable destination. After each composition, stack actions for the
 * passenger and cluster screens and the screen-target actions are pushed to the shared
 * ScreenActionsHost. A wallpaper pick goes from a display callback through a document or content
 * picker back into the wallpaper view model, with the target display id held in saved state in
 * between.
 */
package com.welriro.wolfos.ui.root

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LayersClear
import androidx.compose.material.icons.rounded.MoveToInbox
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind
import com.welriro.wolfos.core.model.screenOf
import com.welriro.wolfos.ui.components.ScreenActionsHost
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.dashboard.DashboardViewModel
import com.welriro.wolfos.ui.home.HomeViewModel
import com.welriro.wolfos.ui.library.LibraryPage
import com.welriro.wolfos.ui.mirrorings.MirroringsViewModel
import com.welriro.wolfos.ui.screens.ScreenTarget
import com.welriro.wolfos.ui.screens.screenTargetActions
import com.welriro.wolfos.ui.settings.SettingsViewModel
import com.welriro.wolfos.ui.settings.UpdateViewModel
import com.welriro.wolfos.ui.util.label
import com.welriro.wolfos.ui.util.LaunchFeedbackEffect
import com.welriro.wolfos.ui.util.UiMessageEffect
import com.welriro.wolfos.ui.wallpaper.WallpaperViewModel
import com.welriro.wolfos.ui.home.HomeUiState
import com.welriro.wolfos.DevFlags

import kotlinx.coroutines.flow.merge

/**
 * Reading .value here, inside composition, subscribes the caller to changes of the state.
 */
private fun destinationOf(state: MutableState<Destination>) =
    state.value

@Composable
private fun isGateDismissed(state: State<Boolean>) =
    state.value

private fun accessStateOf(state: State<AccessState>) = state.value

@Composable
private fun verificationStateOf(state: State<VerificationState>) =
    state.value

private fun homeStateOf(state: State<HomeUiState>) = state.value

/**
 * Root content: connection gate, verification gate, then the main scaffold
 * together with the stack actions published to [screenActionsHost].
 */
@Composable
private fun AppRootContent(
    rootViewModel: RootViewModel,
    verificationViewModel: VerificationViewModel,
    pendingRequest: String?,
    onPendingRequestHandled: () -> Unit,
    accessState: State<AccessState>,
    connecting: State<Boolean>,
    screenActionsHost: ScreenActionsHost,
    settingsViewModel: SettingsViewModel,
    scaffoldState1: State<*>,
    scaffoldState2: State<*>,
    scaffoldState3: State<*>,
    scaffoldState4: State<*>,
    scaffoldState5: State<*>,
    scaffoldState6: State<*>,
) {
    // Returning early means none of the later view models or effects exist while disconnected. The
    // gate gets the negated connecting flag and the retry callback.
    if (accessStateOf(accessState) != AccessState.CONNECTED && !DevFlags.skipPrivilege) {
        ConnectionGate(accessStateOf(accessState), !isGateDismissed(connecting), rootViewModel::retry)
        return
    }

    val verificationState = verificationViewModel.state.collectAsStateWithLifecycle()
    // Keyed on the view model, so start runs once per instance rather than on every recomposition.
    LaunchedEffect(verificationViewModel) {
        verificationViewModel.start()
    }
    // recheck runs every time the lifecycle reaches STARTED, not only once. The stop callback is
    // empty.
    LifecycleStartEffect(verificationViewModel) {
        verificationViewModel.recheck()
        onStopOrDispose { }
    }
    // Any state other than Unlocked keeps the gate up and stops composition below this point.
    if (verificationStateOf(verificationState) != VerificationState.Unlocked) {
        VerificationGate(
            verificationStateOf(verificationState),
            verificationViewModel.buyAddress,
            verificationViewModel::openPurchase,
            verificationViewModel::recheck,
        )
        return
    }

    // These are requested only past both gates. viewModel returns the same instance for the same
    // owner on every recomposition.
    val dashboardViewModel = viewModel<DashboardViewModel>(factory = DashboardViewModel.Factory)
    val homeViewModel = viewModel<HomeViewModel>(factory = HomeViewModel.Factory)
    val wallpaperViewModel = viewModel<WallpaperViewModel>(factory = WallpaperViewModel.Factory)
    val mirroringsViewModel = viewModel<MirroringsViewModel>(factory = MirroringsViewModel.Factory)
    val featureAccessViewModel = viewModel<FeatureAccessViewModel>(factory = FeatureAccessViewModel.Factory)
    val engineSound = featureAccessViewModel.engineSound.collectAsStateWithLifecycle()
    val sounds = featureAccessViewModel.sounds.collectAsStateWithLifecycle()
    val dashboardState = dashboardViewModel.uiState.collectAsStateWithLifecycle()
    val updateViewModel = viewModel<UpdateViewModel>(factory = UpdateViewModel.Factory)
    // An update check starts on every lifecycle start.
    LifecycleStartEffect(updateViewModel) {
        updateViewModel.checkForUpdates()
        onStopOrDispose { }
    }
    val context = LocalContext.current
    // rememberSaveable keeps these across configuration changes. The destination starts at HOME.
    val overlayOpen = rememberSaveable { mutableStateOf(false) }
    val destination = rememberSaveable { mutableStateOf(Destination.HOME) }
    val libraryPage = remember { LibraryPage() }
    // Keyed on the remembered instance, so the page is disposed only when this composition leaves.
    DisposableEffect(libraryPage) {
        onDispose { libraryPage.dispose() }
    }
    LaunchedEffect(homeViewModel, mirroringsViewModel) {
        // Emissions from either flow land in one destination, and the latest one wins.
        merge(homeViewModel.navigation, mirroringsViewModel.navigation).collect { destination.value = it }
    }
    LaunchedEffect(pendingRequest) {
        if (pendingRequest != null) {
            // The match is an exact enum name, so "APPS" selects Destination.APPS. An unknown name
            // leaves the destination unchanged but is still reported as handled, so the request is
            // consumed either way.
            Destination.entries.firstOrNull { it.name == pendingRequest }?.let { destination.value = it }
            onPendingRequestHandled()
        }
    }
    val zeroPadding = remember { PaddingValues(0.dp) }
    val homeState = homeViewModel.uiState.collectAsStateWithLifecycle()

    // Falls back to the first two displays when none is tagged as passenger or cluster.
    val screenTargets = remember(homeStateOf(homeState).displays) {
        val displays = homeStateOf(homeState).displays
        val passenger = displays.firstOrNull { it.kind == DisplayKind.PASSENGER }
        val cluster = displays.firstOrNull { it.kind == DisplayKind.DRIVER_CLUSTER }
        // If only one kind is tagged, the other target is null, with no positional fallback.
        // Displays [A as PASSENGER, B untagged] give (A, null). With no tags and a single display,
        // the cluster target is null.
        if (passenger == null && cluster == null) {
            listOf(
                ScreenTarget(displays.getOrNull(0), DisplayKind.PASSENGER),
                ScreenTarget(displays.getOrNull(1), DisplayKind.DRIVER_CLUSTER),
            )
        } else {
            listOf(
                ScreenTarget(passenger, DisplayKind.PASSENGER),
                ScreenTarget(cluster, DisplayKind.DRIVER_CLUSTER),
            )
        }
    }
    // Plain remember, so the picked target is lost when the activity is recreated, unlike the
    // wallpaper target id.
    val pickedTarget = remember { mutableStateOf<ScreenTarget?>(null) }
    val wallpaperTargetId = rememberSaveable { mutableStateOf<Int?>(null) }
    val contentResolver = context.contentResolver
    val onWallpaperPicked: (Uri?) -> Unit = { uri ->
        val displayId = wallpaperTargetId.value
        wallpaperTargetId.value = null
        if (uri != null && displayId != null) {
            // runCatching lets the wallpaper still be set when the URI cannot take a persistable
            // grant, which takePersistableUriPermission signals by throwing.
            runCatching {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            wallpaperViewModel.setWallpaper(displayId, uri)
        }
    }
    val openDocumentLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), onWallpaperPicked)
    val getContentLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onWallpaperPicked)
    val onPickWallpaper: (CarDisplay) -> Unit = { display ->
        wallpaperTargetId.value = display.displayId
        try {
            openDocumentLauncher.launch(arrayOf("image/*"))
        } catch (e: ActivityNotFoundException) {
            // Used only when no activity can handle the OpenDocument intent.
            getContentLauncher.launch("image/*")
        }
    }
    val currentDisplayId = remember(context) {
        // context.display exists only from API 30. On older versions, or when it is null, the id
        // is 0, the default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) context.display?.displayId ?: 0 else 0
    }
    val screenBusy = rootViewModel.screenBusy.collectAsStateWithLifecycle()
    val currentDisplay = homeStateOf(homeState).displays.firstOrNull { it.displayId == currentDisplayId }

    // Actions for the other screens: clear their stack, or move it onto this display.
    val stackActions = buildList {
        // Yields up to four actions: clear and move for each other screen. If this device is
        // showing the passenger screen, only cluster actions appear.
        for (kind in listOf(DisplayKind.PASSENGER, DisplayKind.DRIVER_CLUSTER)) {
            val other = homeStateOf(homeState).displays.screenOf(kind)
                ?.takeIf { it.displayId != currentDisplayId }
                ?: continue
            val otherLabel = other.label()
            add(
                StackAction(
                    icon = Icons.Rounded.LayersClear,
                    label = stringResource(R.string.stack_clear_other, otherLabel),
                    onClick = { rootViewModel.clearStack(other) },
                    enabled = !screenBusy.value,
                )
            )
            // Moving needs a destination, so it is skipped when this display is not in the home
            // state's list; clear is still offered.
            if (currentDisplay == null) continue
            add(
                StackAction(
                    icon = Icons.Rounded.MoveToInbox,
                    label = stringResource(R.string.stack_move_here, otherLabel),
                    onClick = { rootViewModel.moveStack(other, currentDisplay) },
                    enabled = !screenBusy.value,
                )
            )
        }
    }
    UiMessageEffect(rootViewModel.messages)
    val targetActions = screenTargetActions(screenTargets) { target -> pickedTarget.value = target }
    // SideEffect runs after every successful composition, so the host always holds the actions for
    // the latest state, with stack actions before target actions.
    SideEffect {
        screenActionsHost.setActions(stackActions + targetActions)
    }
    // Launch feedback is collected on every destination except APPS.
    if (destinationOf(destination) != Destination.APPS) {
        LaunchFeedbackEffect(homeViewModel.events)
    }
    // The scaffold's inner padding, together with all state gathered above, is passed to the
    // scaffold content.
    Scaffold { innerPadding ->
        AppRootScaffoldContent(
            overlayOpen,
            updateViewModel,
            destination,
            engineSound,
            sounds,
            settingsViewModel,
            scaffoldState1,
            scaffoldState2,
            rootViewModel,
            accessState,
            dashboardState,
            scaffoldState3,
            scaffoldState4,
            scaffoldState5,
            scaffoldState6,
            zeroPadding,
            verificationViewModel,
            homeViewModel,
            libraryPage,
            mirroringsViewModel,
            wallpaperViewModel,
            pickedTarget,
            onPickWallpaper,
            homeState,
            innerPadding,
        )
    }
}
