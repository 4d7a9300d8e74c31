/*
 * Builds the launcher's root Compose tree. AppRoot collects theme, mode and clock settings from
 * RootViewModel and SettingsViewModel, wraps everything in the theme and composition locals, and
 * passes control to AppRootInnerContent. AppRootInnerContent shows a connection gate, then a
 * verification gate, and only then the main scaffold. AppRootScaffold creates the per-screen view
 * models and keeps the destination, split flag, dialog target and pending wallpaper display in
 * MutableState holders. AppRootContent turns those holders into the rail, header, current screen
 * and overlays, and the small read and write helpers carry every state change. Wallpaper picking
 * takes two steps: launchMediaPicker stores a display id, and onWallpaperPicked uses it up when
 * the picker returns.
 */
package com.welriro.wolfos.ui.root

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.LayersClear
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoveToInbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.DevFlags
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AppLanguage
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.CarStatus
import com.welriro.wolfos.core.model.ClockFormat
import com.welriro.wolfos.core.model.DateDisplayFormat
import com.welriro.wolfos.core.model.DisplayKind
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.screenOf
import com.welriro.wolfos.ui.components.ActionStackHandle
import com.welriro.wolfos.ui.components.ActionStackOverlay
import com.welriro.wolfos.ui.components.GlassSurface
import com.welriro.wolfos.ui.components.LocalScreenActions
import com.welriro.wolfos.ui.components.ScreenActionsHost
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.components.StatusPill
import com.welriro.wolfos.ui.dashboard.DashboardScreen
import com.welriro.wolfos.ui.dashboard.DashboardUiState
import com.welriro.wolfos.ui.dashboard.DashboardViewModel
import com.welriro.wolfos.ui.engine.EngineSoundScreen
import com.welriro.wolfos.ui.engine.LockedFeatureScreen
import com.welriro.wolfos.ui.files.FilesScreen
import com.welriro.wolfos.ui.home.HomeScreen
import com.welriro.wolfos.ui.home.HomeUiState
import com.welriro.wolfos.ui.home.HomeViewModel
import com.welriro.wolfos.ui.library.LibraryPage
import com.welriro.wolfos.ui.library.LibraryScreen
import com.welriro.wolfos.ui.mirrorings.MirroringsScreen
import com.welriro.wolfos.ui.mirrorings.MirroringsViewModel
import com.welriro.wolfos.ui.screens.ScreenTarget
import com.welriro.wolfos.ui.screens.ScreenTargetDialog
import com.welriro.wolfos.ui.screens.screenTargetActions
import com.welriro.wolfos.ui.settings.SettingsScreen
import com.welriro.wolfos.ui.settings.SettingsViewModel
import com.welriro.wolfos.ui.settings.UpdatePopup
import com.welriro.wolfos.ui.settings.UpdateViewModel
import com.welriro.wolfos.ui.sounds.SoundsScreen
import com.welriro.wolfos.ui.split.SplitScreen
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import com.welriro.wolfos.ui.theme.IBMPlexMono
import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.theme.LocalUiMode
import com.welriro.wolfos.ui.theme.isDark
import com.welriro.wolfos.ui.theme.professionalShapes
import com.welriro.wolfos.ui.theme.standardShapes
import com.welriro.wolfos.ui.theming.ThemingScreen
import com.welriro.wolfos.ui.util.LaunchFeedbackEffect
import com.welriro.wolfos.ui.util.UiMessageEffect
import com.welriro.wolfos.ui.util.label
import com.welriro.wolfos.ui.util.rememberTickingDateTime
import com.welriro.wolfos.ui.util.showToast
import com.welriro.wolfos.ui.wallpaper.WallpaperScreen
import com.welriro.wolfos.ui.wallpaper.WallpaperViewModel

/** Gap below the action stack handle at the bottom of the navigation rail. */
private val RAIL_ACTION_MARGIN = 20.dp
// Height of the gradient shade band drawn along the rail edge.
private val RAIL_EDGE_SHADE = 22.dp

// Rail item "locked" badge: a small accent circle top-right of the icon with
// an onAccent lock glyph inside it.
private val RAIL_LOCK_BADGE = 14.dp
/**
 * Size of the lock glyph inside the 14 dp badge; once centred, this leaves (14 − 9) / 2 = 2.5 dp
 * of accent on each side.
 */
private val RAIL_LOCK_ICON = 9.dp

/**
 * Each setting is collected with collectAsStateWithLifecycle, so the flows are gathered only while
 * the lifecycle is at least STARTED, and any change recomposes from here down. The three view
 * models default to viewModel() with their factories, so a caller can pass its own instances
 * instead.
 */
@Composable
fun AppRoot(
  opensOn: String? = null,
  onOpened: () -> Unit = {},
  rootViewModel: RootViewModel = viewModel(factory = RootViewModel.Factory),
  settingsViewModel: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory),
  verificationViewModel: VerificationViewModel = viewModel(factory = VerificationViewModel.Factory),
) {
  val themeMode by rootViewModel.themeMode.collectAsStateWithLifecycle()
  val uiMode by rootViewModel.uiMode.collectAsStateWithLifecycle()
  val accessState by rootViewModel.accessState.collectAsStateWithLifecycle()
  val setupCompleted by rootViewModel.setupCompleted.collectAsStateWithLifecycle()
  val themeAccent by rootViewModel.accent.collectAsStateWithLifecycle()
  val language by settingsViewModel.language.collectAsStateWithLifecycle()
  val clockVisible by settingsViewModel.clockVisible.collectAsStateWithLifecycle()
  val dateVisible by settingsViewModel.dateVisible.collectAsStateWithLifecycle()
  val clockFormat by settingsViewModel.clockFormat.collectAsStateWithLifecycle()
  val dateFormat by settingsViewModel.dateFormat.collectAsStateWithLifecycle()
  // One actions host per AppRoot composition, shared with the screens below.
  val screenActions = remember { ScreenActionsHost() }

  // Dark mode comes from themeMode.isDark() and the accent from the root view model. The theme
  // wraps the gates as well as the screens, so the gates are themed too.
  AppLauncherTheme(darkTheme = themeMode.isDark(), accent = themeAccent) {
    // Layout direction is pinned to left-to-right for the whole tree, whatever language is chosen,
    // so picking Arabic does not mirror the rail and header layout. Shapes follow uiMode, and
    // LocalScreenActions exposes the same host that is passed below as screenActionsHost.
    CompositionLocalProvider(
      LocalLayoutDirection provides LayoutDirection.Ltr,
      LocalUiMode provides uiMode,
      LocalAppShapes provides
        if (uiMode == UiMode.PROFESSIONAL) professionalShapes else standardShapes,
      LocalScreenActions provides screenActions,
    ) {
      AppRootInnerContent(
        rootViewModel = rootViewModel,
        verificationViewModel = verificationViewModel,
        opensOn = opensOn,
        onOpened = onOpened,
        accessState = accessState,
        setupCompleted = setupCompleted,
        screenActionsHost = screenActions,
        settingsViewModel = settingsViewModel,
        uiMode = uiMode,
        language = language,
        clockVisible = clockVisible,
        dateVisible = dateVisible,
        clockFormat = clockFormat,
        dateFormat = dateFormat,
      )
    }
  }
}

/**
 * The root below the theme: the connection gate until privileged access is connected, then the
 * licence gate until the car is verified, then the main scaffold.
 */
@Composable
private fun AppRootInnerContent(
    rootViewModel: RootViewModel,
    verificationViewModel: VerificationViewModel,
    opensOn: String?,
    onOpened: () -> Unit,
    accessState: AccessState,
    setupCompleted: Boolean,
    screenActionsHost: ScreenActionsHost,
    settingsViewModel: SettingsViewModel,
    uiMode: UiMode,
    language: AppLanguage,
    clockVisible: Boolean,
    dateVisible: Boolean,
    clockFormat: ClockFormat,
    dateFormat: DateDisplayFormat,
) {
    // This is an early return. While privileged access is not CONNECTED, the gate is the only
    // content, so nothing below it is composed, including the verification effects.
    // DevFlags.skipPrivilege bypasses the check completely. onRetry is a bound reference to
    // connectAccess on rootViewModel.
    if (accessState != AccessState.CONNECTED && !DevFlags.skipPrivilege) {
        ConnectionGate(accessState, firstConnection = !setupCompleted, onRetry = rootViewModel::connectAccess)
        return
    }

    val verificationState by verificationViewModel.state.collectAsStateWithLifecycle()
    // Keyed on the view model, so start() runs once per instance.
    LaunchedEffect(verificationViewModel) { startVerification(verificationViewModel) }
    // Calls onAppVisible on every ON_START of the lifecycle, for as long as this branch stays
    // composed; see visibleOnStartEffect.
    LifecycleStartEffect(verificationViewModel) { visibleOnStartEffect(verificationViewModel, this) }
    // Every state other than Unlocked keeps the verification gate up and returns before the
    // scaffold, so the screens' view models are not created until the car is verified. The gate
    // receives the buy address plus bound references to recheck and autoRecheck.
    if (verificationState != VerificationState.Unlocked) {
        VerificationGate(
            verificationState,
            verificationViewModel.buyAddress,
            RecheckRef(verificationViewModel),
            AutoRecheckRef(verificationViewModel),
        )
        return
    }

    // Reached only when both gates pass, or when DevFlags skips the connection gate and
    // verification is Unlocked.
    AppRootScaffold(
        rootViewModel, verificationViewModel, opensOn, onOpened, screenActionsHost, settingsViewModel,
        uiMode, language, clockVisible, dateVisible, clockFormat, dateFormat,
    )
}

/**
 * The main scaffold behind both gates: the screens' view models, the opening destination, the
 * stack actions published to [screenActionsHost], the wallpaper pickers and the root events.
 */
@Composable
internal fun AppRootScaffold(
    rootViewModel: RootViewModel,
    verificationViewModel: VerificationViewModel,
    opensOn: String?,
    onOpened: () -> Unit,
    screenActionsHost: ScreenActionsHost,
    settingsViewModel: SettingsViewModel,
    uiMode: UiMode,
    language: AppLanguage,
    clockVisible: Boolean,
    dateVisible: Boolean,
    clockFormat: ClockFormat,
    dateFormat: DateDisplayFormat,
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner when one
    // exists. Recompositions therefore reuse the same view models instead of building new ones.
    val dashboardViewModel = viewModel<DashboardViewModel>(factory = DashboardViewModel.Factory)
    val homeViewModel = viewModel<HomeViewModel>(factory = HomeViewModel.Factory)
    val wallpaperViewModel = viewModel<WallpaperViewModel>(factory = WallpaperViewModel.Factory)
    val mirroringsViewModel = viewModel<MirroringsViewModel>(factory = MirroringsViewModel.Factory)
    val featureAccessViewModel = viewModel<FeatureAccessViewModel>(factory = FeatureAccessViewModel.Factory)
    val updateViewModel = viewModel<UpdateViewModel>(factory = UpdateViewModel.Factory)
    // These are kept as State objects rather than unwrapped with by, and AppRootContent reads them
    // through .value. homeState is also read here for the display list. screenBusy is unwrapped
    // because the stack actions built here depend on it.
    val engineAccess = featureAccessViewModel.engineSound.collectAsStateWithLifecycle()
    val soundsAccess = featureAccessViewModel.sounds.collectAsStateWithLifecycle()
    val carState = dashboardViewModel.uiState.collectAsStateWithLifecycle()
    val homeState = homeViewModel.uiState.collectAsStateWithLifecycle()
    val accessLevel = rootViewModel.accessState.collectAsStateWithLifecycle()
    val screenBusy by rootViewModel.screenBusy.collectAsStateWithLifecycle()
    // rememberUpdatedState returns a State that always holds the latest uiMode and language. The
    // toggle callbacks in AppRootContent therefore read the value current at click time, not the
    // one captured during composition.
    val uiModeState = rememberUpdatedState(uiMode)
    val languageState = rememberUpdatedState(language)
    // The update auto-check runs on every lifecycle start; the view model throttles it.
    LifecycleStartEffect(updateViewModel) { autoCheckOnStartEffect(updateViewModel, this) }

    // The destination, split flag and pending display go through rememberSaveable, so they are
    // restored after the activity is recreated. screenTarget uses plain remember, so an open
    // target dialog is not restored.
    val destination = rememberSaveable { createDestinationState() }
    val splitVisible = rememberSaveable { createFlagState() }
    val screenTarget = remember { mutableStateOf<ScreenTarget?>(null) }
    // Because the pending display id is saveable, a picker result that arrives after the activity
    // was recreated still finds the display it was meant for.
    val pendingDisplay = rememberSaveable { createPendingDisplayState() }
    val libraryPage = remember { LibraryPage() }
    // The page object lives as long as this scaffold is composed. When the scaffold leaves
    // composition, the effect's onDispose calls libraryPage.dispose.
    DisposableEffect(libraryPage) { LibraryPageDisposeResult(libraryPage) }
    // A new opensOn from the activity moves to that destination and is then consumed.
    LaunchedEffect(opensOn) { openDestination(opensOn, onOpened, destination) }
    // Keyed on both view models, so the collection restarts only if either instance changes. It is
    // cancelled when the scaffold leaves composition.
    LaunchedEffect(homeViewModel, mirroringsViewModel) {
        collectRootEvents(homeViewModel, mirroringsViewModel, destination)
    }

    val context = LocalContext.current
    val resolver = context.contentResolver
    // Both launchers feed the same handler. OpenDocument is tried first with image and video
    // types, and GetContent is the fallback; see launchMediaPicker.
    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onWallpaperPicked(resolver, wallpaperViewModel, pendingDisplay, destination, uri)
    }
    val getContent = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onWallpaperPicked(resolver, wallpaperViewModel, pendingDisplay, destination, uri)
    }

    // Reading homeState.value here makes this scaffold recompose whenever the home state changes,
    // which rebuilds the stack actions below.
    val displays = homeState.value.displays
    // The display this UI runs on; display 0 while the view is not attached.
    val currentDisplayId = LocalView.current.display?.displayId ?: 0
    // This is null when the display id of this UI is missing from the home state's list. For
    // example, a view with no display falls back to id 0, and it stays null if no entry has id 0.
    val currentDisplay = displays.firstOrNull { it.displayId == currentDisplayId }
    // Actions for the other screens: clear their stack, or move it onto this display.
    val stackActions = buildList {
        // Worked example: the UI is on display 0, the passenger screen is on display 2 and the
        // cluster is on display 1, all listed. Each kind yields a clear action and a move action,
        // four in all, with the passenger's first. If the UI itself ran on display 2, only the
        // cluster's two actions would remain. Every action is disabled while screenBusy is true.
        for (kind in listOf(DisplayKind.PASSENGER, DisplayKind.DRIVER_CLUSTER)) {
            // A screen is skipped when absent or when it is the display this UI runs on.
            val other = displays.screenOf(kind)?.takeIf { it.displayId != currentDisplayId } ?: continue
            // The other display's label is computed once and used in both of its action strings.
            val otherLabel = other.label()
            add(
                StackAction(
                    icon = Icons.Rounded.LayersClear,
                    label = stringResource(R.string.stack_clear_other, otherLabel),
                    onClick = { clearDisplayScreen(rootViewModel, other) },
                    enabled = !screenBusy,
                ),
            )
            // Moving needs a destination, so it is offered only when this display is known.
            if (currentDisplay == null) continue
            add(
                StackAction(
                    icon = Icons.Rounded.MoveToInbox,
                    label = stringResource(R.string.stack_move_here, otherLabel),
                    onClick = { bringDisplayHere(rootViewModel, other, currentDisplay) },
                    enabled = !screenBusy,
                ),
            )
        }
    }
    // Falls back to the first two displays when none is tagged as passenger or cluster.
    val screenTargets = remember(displays) {
        // Worked example: with displays [A, B] and neither kind tagged, A becomes the passenger
        // target and B the cluster target. With only [A], the cluster target carries a null
        // display. If only one kind is tagged, the other target gets null instead of an untagged
        // display. The list is rebuilt only when displays changes.
        val passenger = displays.firstOrNull { it.kind == DisplayKind.PASSENGER }
        val cluster = displays.firstOrNull { it.kind == DisplayKind.DRIVER_CLUSTER }
        if (passenger == null && cluster == null) {
            listOf(
                ScreenTarget(displays.getOrNull(0), DisplayKind.PASSENGER),
                ScreenTarget(displays.getOrNull(1), DisplayKind.DRIVER_CLUSTER),
            )
        } else {
            listOf(ScreenTarget(passenger, DisplayKind.PASSENGER), ScreenTarget(cluster, DisplayKind.DRIVER_CLUSTER))
        }
    }
    // Picking a target stores it in screenTarget. A non-null value there makes AppRootContent show
    // the target dialog.
    val targetActions = screenTargetActions(screenTargets) { onScreenTargetPicked(screenTarget, it) }
    // Runs after every successful composition, so the host always holds the latest actions.
    SideEffect { applyGlobalActions(screenActionsHost, stackActions, targetActions) }
    UiMessageEffect(rootViewModel.messages)
    // Launch feedback from homeViewModel is handled here on every destination except APPS. While
    // APPS is shown, this effect leaves composition.
    if (readDestination(destination) != Destination.APPS) {
        LaunchFeedbackEffect(homeViewModel.events)
    }

    // No bars are set, so innerPadding comes only from the Scaffold's content window insets.
    // onScreenTargetDone opens the media picker for the target's display and does nothing when the
    // target has no display.
    Scaffold { innerPadding ->
        AppRootContent(
            homeViewModel = homeViewModel,
            mirroringsViewModel = mirroringsViewModel,
            wallpaperViewModel = wallpaperViewModel,
            verificationViewModel = verificationViewModel,
            rootViewModel = rootViewModel,
            updateViewModel = updateViewModel,
            settingsViewModel = settingsViewModel,
            destinationState = destination,
            splitVisibleState = splitVisible,
            screenTargetState = screenTarget,
            appsState = homeState,
            libraryPage = libraryPage,
            uiModeState = uiModeState,
            languageState = languageState,
            accessLevelState = accessLevel,
            engineAccessState = engineAccess,
            soundsAccessState = soundsAccess,
            carState = carState,
            clockVisible = clockVisible,
            dateVisible = dateVisible,
            clockFormat = clockFormat,
            dateFormat = dateFormat,
            contentPadding = PaddingValues(0.dp),
            onScreenTargetDone = { target ->
                target.display?.let { launchMediaPicker(pendingDisplay, openDocument, getContent, context, it) }
            },
            innerPadding = innerPadding,
        )
    }
}

/**
 * Returns a reference bound to this instance, so calling it runs autoRecheck on that view model.
 * The other Ref helpers below work the same way for their own method.
 */
@Suppress("FunctionName")
private fun AutoRecheckRef(component: VerificationViewModel): () -> Unit =
    component::autoRecheck

/**
 * Bound reference to checkForPurchase. Both locked feature screens receive it as onPoll.
 */
@Suppress("FunctionName")
fun CheckPurchaseRef(component: VerificationViewModel): () -> Unit =
    component::checkForPurchase

@Suppress("FunctionName")
private fun RecheckRef(component: VerificationViewModel): () -> Unit =
    component::recheck

/**
 * Bound reference to reactivate, used as the header's reconnect action.
 */
@Suppress("FunctionName")
fun RootReactivateRef(component: RootViewModel): () -> Unit =
    component::reactivate

/**
 * Suspends for as long as start() does. Because LaunchedEffect runs it, it is cancelled when that
 * effect leaves composition.
 */
private suspend fun startVerification(verificationViewModel: VerificationViewModel) = 
    verificationViewModel.start()

/**
 * Registers libraryPage.dispose as the dispose callback. It runs once, when the effect leaves
 * composition or its key changes.
 */
@Suppress("FunctionName")
fun DisposableEffectScope.LibraryPageDisposeResult(libraryPage: LibraryPage): DisposableEffectResult =
    onDispose(libraryPage::dispose)

/** Notifies [VerificationViewModel] each time the app becomes visible. */
internal fun visibleOnStartEffect(
    model: VerificationViewModel,
    scope: LifecycleStartStopEffectScope,
): LifecycleStopOrDisposeEffectResult {
    model.onAppVisible()
    // Nothing needs undoing on stop, but the scope must return a
    // LifecycleStopOrDisposeEffectResult, hence the empty onStopOrDispose block.
    return scope.onStopOrDispose {
    }
}

/** Triggers the update auto-check whenever the app comes to the foreground. */
internal fun autoCheckOnStartEffect(
    model: UpdateViewModel,
    scope: LifecycleStartStopEffectScope,
): LifecycleStopOrDisposeEffectResult {
    model.autoCheck()
    // This has the same shape as visibleOnStartEffect: the empty block means nothing is done on
    // stop or dispose.
    return scope.onStopOrDispose {
    }
}

/**
 * Holds the split view flag, which starts false (hidden). It is read and written only through
 * readFlag and writeFlag.
 */
internal fun createFlagState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * The starting destination for a fresh session. A restored session keeps its saved value, because
 * this runs only inside rememberSaveable's initializer.
 */
internal fun createDestinationState(): MutableState<Destination> {
    return mutableStateOf(Destination.DASHBOARD)
}

private fun readDestination(state: MutableState<Destination>): com.welriro.wolfos.ui.root.Destination {
    return state.value
}

private fun readScreenTarget(state: MutableState<ScreenTarget?>): ScreenTarget? {
    return state.value
}

/**
 * Holds the id of the display that a launched media picker is working for. Null means no pick is
 * pending, and onWallpaperPicked then ignores any result.
 */
internal fun createPendingDisplayState(): MutableState<Int?> {
    return mutableStateOf<Int?>(null)
}

private fun readPendingDisplay(state: MutableState<Int?>): Int? {
    return state.value
}

internal fun onWallpaperPicked(
    resolver: ContentResolver,
    model: WallpaperViewModel,
    pendingDisplay: MutableState<Int?>,
    destination: MutableState<Destination>,
    uri: Uri?,
) {
    // Worked example: launchMediaPicker stored 2, and the user picks a file of type video/mp4.
    // Display 2 is selected, the URI is handed over as VIDEO, and the wallpaper screen opens. A
    // result that arrives with no pending id changes nothing.
    val displayId = readPendingDisplay(pendingDisplay)
    if (displayId != null) {
        // The id is cleared before the URI check, so a cancelled pick with a null URI also ends
        // the pending state. The next result then needs a fresh launch.
        pendingDisplay.value = null
        if (uri == null) return
        val type = resolver.getType(uri)
        val kind = if (type != null && type.startsWith("video/")) {
            WallpaperKind.VIDEO
        } else {
            WallpaperKind.IMAGE
        }
        // The display is selected before the media is handed over. The destination switches last,
        // once the view model has both.
        model.selectDisplay(displayId)
        model.onMediaPicked(uri, kind)
        destination.value = Destination.WALLPAPER
    }
}

/** Opens the media picker for [screen], falling back to a generic file picker and
 *  finally to a toast when no picker can be launched. */
internal fun launchMediaPicker(
    pendingDisplay: MutableState<Int?>,
    openDocument: ManagedActivityResultLauncher<Array<String>, Uri?>,
    getContent: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    screen: CarDisplay,
) {
    // Set before launching, so the result callback can tell which display the pick is for.
    pendingDisplay.value = screen.displayId
    // launch throws ActivityNotFoundException when no activity handles the request. runCatching
    // turns that, or any other throwable, into a failed Result so the fallback can run.
    val first = runCatching { openDocument.launch(arrayOf("image/*", "video/*")) }
    if (first.isFailure) {
        // The generic picker accepts any MIME type. onWallpaperPicked later sorts the result into
        // VIDEO or IMAGE by its type.
        val second = runCatching { getContent.launch("*/*") }
        if (second.isFailure) {
            // Neither picker started, so the pending id is dropped before the toast and no pick is
            // left outstanding.
            pendingDisplay.value = null
            context.showToast(context.getString(R.string.screen_target_no_files))
        }
    }
}

internal fun clearDisplayScreen(model: RootViewModel, display: CarDisplay) {
    model.clearScreen(display)
}

/**
 * display is the screen being moved and display1 is the screen it moves onto. The stack actions
 * pass the other screen first and this UI's screen second.
 */
internal fun bringDisplayHere(model: RootViewModel, display: CarDisplay, display1: CarDisplay) {
    model.bringHere(display, display1)
}

internal fun onScreenTargetPicked(
    state: MutableState<ScreenTarget?>,
    target: ScreenTarget,
) {
    state.value = target
}

/**
 * Replaces the host's list instead of appending to it, with stack actions first and target actions
 * after them. Two empty inputs leave the host with an empty list.
 */
internal fun applyGlobalActions(host: ScreenActionsHost, list: List<StackAction>, list1: List<StackAction>) {
    host.globalActions = list + list1
}

// Content of the root scaffold: the rail navigation, the header, the selected screen,
// the app target dialog, the split screen and the update popup.
// innerPadding pads the whole row; contentPadding is handed to each screen.
@Composable
internal fun AppRootContent(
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
    appsState: State<HomeUiState>,
    libraryPage: LibraryPage,
    uiModeState: State<UiMode>,
    languageState: State<AppLanguage>,
    accessLevelState: State<AccessState>,
    engineAccessState: State<FeatureAccess>,
    soundsAccessState: State<FeatureAccess>,
    carState: State<DashboardUiState>,
    clockVisible: Boolean,
    dateVisible: Boolean,
    clockFormat: ClockFormat,
    dateFormat: DateDisplayFormat,
    contentPadding: PaddingValues,
    onScreenTargetDone: (ScreenTarget) -> Unit,
    innerPadding: PaddingValues,
) {
    // Read once here for the rail toggle's highlight. The split screen further down reads the flag
    // again.
    val splitVisible = readFlag(splitVisibleState)

    Row(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        verticalAlignment = Alignment.Top,
    ) {
        // The split toggle writes the inverse of the flag as read at click time, so repeated taps
        // alternate between shown and hidden.
        RailNav(
            selected = readDestination(destinationState),
            onSelect = { selectDestination(destinationState, it) },
            stackSplit = splitVisible,
            onStackSplitToggle = { writeFlag(splitVisibleState, !readFlag(splitVisibleState)) },
            badged = buildSet {
                // Only the engine and sounds tabs can be badged, and only while their access is
                // Locked. For example, engine Locked and sounds Unlocked gives {ENGINE}, so only
                // the engine tab shows the lock.
                if (engineAccessOf(engineAccessState) is FeatureAccess.Locked) add(Destination.ENGINE)
                if (soundsAccessOf(soundsAccessState) is FeatureAccess.Locked) add(Destination.SOUNDS)
            },
        )
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
        ) {
            // The two toggles send the new value to settingsViewModel. The header then shows
            // whatever uiMode and language come back down through AppRoot.
            Header(
                uiMode = uiModeOf(uiModeState),
                onToggleDensity = { cycleUiMode(settingsViewModel, uiModeState) },
                language = languageOf(languageState),
                onToggleLanguage = { toggleLanguage(settingsViewModel, languageState) },
                accessState = accessLevelOf(accessLevelState),
                onReconnect = RootReactivateRef(rootViewModel),
                carStatus = carSnapshotOf(carState).status,
                clockVisible = clockVisible,
                dateVisible = dateVisible,
                clockFormat = clockFormat,
                dateFormat = dateFormat,
            )
            // The weighted Box takes the height left under the header. ActionStackOverlay is
            // emitted after the screen, so it is drawn above the screen within this Box.
            Box(modifier = Modifier.weight(1f)) {
                // A when statement over this enum must name every Destination, so a new value
                // needs a branch here. The rail picks up new entries on its own.
                when (readDestination(destinationState)) {
                    Destination.DASHBOARD -> DashboardScreen(contentPadding)
                    // The locked page gets the VIN and buy link carried by Locked, and polls
                    // verificationViewModel::checkForPurchase.
                    Destination.ENGINE -> when (val access = engineAccessOf(engineAccessState)) {
                        FeatureAccess.Unlocked -> EngineSoundScreen(contentPadding)
                        is FeatureAccess.Locked -> LockedFeatureScreen(
                            vin = access.vin,
                            buyUrl = access.buyUrl,
                            onPoll = CheckPurchaseRef(verificationViewModel),
                            contentPadding = contentPadding,
                        )
                        // Unknown shows an empty full-size box, so neither the screen nor the
                        // locked page appears until access is known.
                        FeatureAccess.Unknown -> Box(modifier = Modifier.fillMaxSize())
                    }
                    // The same three cases as the engine tab. Here the locked page overrides its
                    // title, body and QR description with the sounds strings.
                    Destination.SOUNDS -> when (val access = soundsAccessOf(soundsAccessState)) {
                        FeatureAccess.Unlocked -> SoundsScreen(contentPadding)
                        is FeatureAccess.Locked -> LockedFeatureScreen(
                            vin = access.vin,
                            buyUrl = access.buyUrl,
                            onPoll = CheckPurchaseRef(verificationViewModel),
                            contentPadding = contentPadding,
                            title = R.string.sounds_locked_title,
                            body = R.string.sounds_locked_body,
                            qrDescription = R.string.sounds_locked_qr_cd,
                        )
                        FeatureAccess.Unknown -> Box(modifier = Modifier.fillMaxSize())
                    }
                    // The apps, mirroring and wallpaper screens use the scaffold's view model
                    // instances. Their state therefore carries across tab switches, and a picker
                    // result reaches the wallpaper screen directly.
                    Destination.APPS -> HomeScreen(contentPadding, viewModel = homeViewModel)
                    Destination.LIBRARY -> LibraryScreen(contentPadding, libraryPage)
                    Destination.Mirroring -> MirroringsScreen(contentPadding, viewModel = mirroringsViewModel)
                    Destination.WALLPAPER -> WallpaperScreen(contentPadding, viewModel = wallpaperViewModel)
                    Destination.FILES -> FilesScreen(contentPadding)
                    Destination.THEMING -> ThemingScreen(contentPadding)
                    Destination.SETTINGS -> SettingsScreen(contentPadding)
                }
                ActionStackOverlay()
            }
        }
    }

    // The dialog is shown only while a target is set. onSetWallpaper goes through dismissTarget,
    // which gets onScreenTargetDone, while onDismiss only clears the target and never calls it.
    readScreenTarget(screenTargetState)?.let { target ->
        ScreenTargetDialog(
            target = target,
            apps = appsOf(appsState).apps,
            onOpenApp = { app -> launchApp(target, homeViewModel, screenTargetState, app) },
            onSetWallpaper = { dismissTarget(target, onScreenTargetDone, screenTargetState) },
            onDismiss = { clearTarget(screenTargetState) },
        )
    }

    // The split screen is shown while the flag is set. Its close callback clears the flag, and the
    // rail toggle can clear it too.
    if (readFlag(splitVisibleState)) {
        SplitScreen(onClose = { writeFlag(splitVisibleState, false) })
    }
    // UpdatePopup is composed on every destination and gets the scaffold's update view model, the
    // same one the lifecycle auto-check drives.
    UpdatePopup(updateViewModel)
}

private fun selectDestination(state: MutableState<Destination>, destination: Destination) {
    state.value = destination
}

/**
 * These one-line readers unwrap State values. The .value read inside the calling composable is
 * what subscribes that scope to changes.
 */
private fun engineAccessOf(state: State<FeatureAccess>) = state.value

private fun soundsAccessOf(state: State<FeatureAccess>) = state.value

private fun uiModeOf(state: State<UiMode>) = state.value

/** Flips between the two UI modes. */
private fun cycleUiMode(model: SettingsViewModel, state: State<UiMode>) =
    model.setUiMode(if (state.value == UiMode.PROFESSIONAL) UiMode.STANDARD else UiMode.PROFESSIONAL)

private fun languageOf(state: State<AppLanguage>) = state.value

/** Flips between English and Arabic. */
private fun toggleLanguage(model: SettingsViewModel, state: State<AppLanguage>) =
    model.setLanguage(if (state.value == AppLanguage.ENGLISH) AppLanguage.ARABIC else AppLanguage.ENGLISH)

private fun accessLevelOf(state: State<AccessState>) = state.value

private fun carSnapshotOf(state: State<DashboardUiState>) = state.value

private fun appsOf(state: State<HomeUiState>) = state.value

/** Closes the dialog and opens [app] on the target's screen. */
private fun launchApp(target: ScreenTarget, model: HomeViewModel, state: MutableState<ScreenTarget?>, app: CarApp) {
    // The dialog is cleared first, then the app is launched on the target's display. That display
    // may be null when the target has none.
    state.value = null
    model.launch(app, target.display)
}

/** Closes the dialog and hands [target] on to [onDone]. */
private fun dismissTarget(target: ScreenTarget, onDone: (ScreenTarget) -> Unit, state: MutableState<ScreenTarget?>) {
    // Clearing before onDone means the dialog is gone whether onDone launches a picker or does
    // nothing.
    state.value = null
    onDone(target)
}

private fun clearTarget(state: MutableState<ScreenTarget?>) {
    state.value = null
}

/**
 * Vertical navigation rail with one tab per Destination, plus the stack-split toggle. Destinations
 * in badged get the lock badge, and selected gets the pill highlight.
 */
@Composable
private fun RailNav(
    selected: Destination,
    onSelect: (Destination) -> Unit,
    badged: Set<Destination>,
    stackSplit: Boolean,
    onStackSplitToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The rail tint comes from the glass palette and is drawn at 50% alpha by the surface below.
    val railColor = LocalGlassPalette.current.rail

    Box(modifier = modifier.fillMaxHeight().width(LocalAppShapes.current.railWidth)) {
        val scrollState = rememberScrollState()
        // The top shade fades in once the list has scrolled more than 8 px and fades out again
        // near the top. The fade lasts 220 ms with FastOutSlowIn easing.
        val topFade by animateFloatAsState(
            targetValue = if (scrollState.value > 8) 1f else 0f,
            animationSpec = tween(220, easing = FastOutSlowInEasing),
            label = "edge",
        )
        // derivedStateOf turns frequent scroll changes into a boolean that rarely changes. Worked
        // example: with maxValue 300 and value 295, the test 295 < 292 is false, so the bottom
        // shade hides near the end; value 100 gives true. With maxValue 0 the list fits and no
        // shade is shown.
        val overflow by remember {
            derivedStateOf { scrollState.maxValue > 0 && scrollState.value < scrollState.maxValue - 8 }
        }
        val bottomFade by animateFloatAsState(
            targetValue = if (overflow) 1f else 0f,
            animationSpec = tween(220, easing = FastOutSlowInEasing),
            label = "edge",
        )

        // A zero border width leaves only the rounded tint. The corner radius comes from the
        // current shape set.
        GlassSurface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(LocalAppShapes.current.corner),
            color = railColor.copy(alpha = 0.50f),
            borderWidth = 0.dp,
        ) {
            Column(
                // Brand header, the scrollable nav list, then the action stack
                // handle at the bottom.
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painter = painterResource(R.drawable.logo),
                        contentDescription = stringResource(R.string.app_name),
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(11.dp)),
                    )
                    // The wordmark may wrap to two lines inside the narrow rail.
                    Text(
                        text = stringResource(R.string.rail_wordmark),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.4.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
                // Scrollable nav list with top and bottom edge shades.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Tabs follow the declaration order of Destination.entries, so reordering
                        // the enum reorders the rail.
                        for (dest in Destination.entries) {
                            RailItem(
                                icon = dest.icon,
                                label = stringResource(dest.titleRes),
                                active = dest == selected,
                                onClick = { onSelect(dest) },
                                locked = dest in badged,
                            )
                            if (dest == Destination.Mirroring) {
                                // The stack-split toggle follows the Mirroring tab.
                                RailItem(
                                    icon = Icons.Rounded.GridView,
                                    label = stringResource(R.string.stack_split),
                                    active = stackSplit,
                                    onClick = onStackSplitToggle,
                                )
                            }
                        }
                    }
                    // The shades are emitted after the list in the same Box, so they sit on top of
                    // the items at each edge. Their depth is the animated fade value.
                    RailEdgeShade(topFade, true, Modifier.align(Alignment.TopCenter))
                    RailEdgeShade(bottomFade, false, Modifier.align(Alignment.BottomCenter))
                }
                // Action stack handle, centred horizontally and drawn above the
                // rest of the rail content.
                ActionStackHandle(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = RAIL_ACTION_MARGIN)
                        .zIndex(1f),
                )
            }
        }
    }
}

/**
 * Edge shade over the rail: a soft vertical gradient (opaque → see-through,
 * reversed when not [fromTop]), no blur. [depth] is applied as a plain alpha;
 * nothing is drawn at (near) zero depth. Drawn only — touches pass through.
 */
@Composable
private fun RailEdgeShade(depth: Float, fromTop: Boolean, modifier: Modifier = Modifier) {
    // The fade animations settle at exactly 0, so a hidden shade emits no layout node at all.
    if (depth <= 0.01f) return
    // Gradient stops come from the rail surface colour.
    val p = LocalGlassPalette.current
    // The three stops run from 96% to 64% to fully clear. Reversing them for the bottom edge puts
    // the opaque end against the bottom of the list.
    val stops = listOf(p.rail.copy(alpha = 0.96f), p.rail.copy(alpha = 0.64f), p.rail.copy(alpha = 0f))
    Box(
        modifier
            .fillMaxWidth()
            .height(RAIL_EDGE_SHADE)
            .alpha(depth)
            .background(Brush.verticalGradient(if (fromTop) stops else stops.reversed())),
    )
}

@Composable
private fun RailItem(
    icon: ImageVector,
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    locked: Boolean = false,
) {
    val shapes = LocalAppShapes.current
    val p = LocalGlassPalette.current
    // Active nav pill: accent at 13%, border at 34%. Resting nav items are
    // transparent: only selection gets a shape.
    val bg = if (active) p.accent.copy(alpha = 0.13f) else Color.Transparent
    val border = if (active) p.accent.copy(alpha = 0.34f) else Color.Transparent
    val ink = if (active) p.accentInk else MaterialTheme.colorScheme.onSurfaceVariant
    // Modifier order matters here. clip comes before background and clickable, so the tint and the
    // press ripple stay inside the 13 dp rounded shape. padding comes last, so the padded area is
    // part of the touch target.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = shapes.navItemHeight)
            .clip(RoundedCornerShape(13.dp))
            .border(1.dp, border, RoundedCornerShape(13.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This box is sized by the icon. The badge aligns TopEnd and is offset 6 dp right and 4 dp
        // up, so it overhangs the icon's corner without changing the box's size.
        Box(contentAlignment = Alignment.TopStart) {
            // The icon has no description because the label Text below names the item.
            Icon(icon, contentDescription = null, tint = ink)
            if (locked) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 6.dp, y = (-4).dp)
                        .size(RAIL_LOCK_BADGE)
                        .clip(CircleShape)
                        .background(p.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    // The lock glyph has its own description, so a badged item is announced as
                    // locked.
                    Icon(
                        Icons.Rounded.Lock,
                        contentDescription = stringResource(R.string.feature_locked_cd),
                        modifier = Modifier.size(RAIL_LOCK_ICON),
                        tint = p.onAccent,
                    )
                }
            }
        }
        // The active label is SemiBold and an inactive one is Medium. Long labels wrap to two
        // lines and then end with an ellipsis.
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = ink,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Header bar of the root screen: telemetry on the left, then the mode switch,
// language button, connection pill and clock grouped at the end.
@Composable
private fun Header(
    uiMode: UiMode,
    onToggleDensity: () -> Unit,
    language: AppLanguage,
    onToggleLanguage: () -> Unit,
    accessState: AccessState,
    onReconnect: () -> Unit,
    carStatus: CarStatus,
    clockVisible: Boolean,
    dateVisible: Boolean,
    clockFormat: ClockFormat,
    dateFormat: DateDisplayFormat,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    val connected = accessState == AccessState.CONNECTED

    // Arrangement.End packs the right-hand group at the end, while HeaderTelemetry's weight(1f)
    // takes all the width left over on the left.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderTelemetry(carStatus, Modifier.weight(1f).padding(end = 16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
        HeaderModeSwitch(mode = uiMode, onToggle = onToggleDensity)
        HeaderPillButton(
            vector = Icons.Filled.Translate,
            label = language.label(),
            onClick = onToggleLanguage,
        )
        // The when is an expression, so it must cover every AccessState value. The pill's clip
        // uses RoundedCornerShape(50), meaning 50 percent, so the ripple matches the pill's
        // rounded ends.
        val statusLabel = when (accessState) {
            AccessState.CONNECTED -> stringResource(R.string.connected_badge)
            AccessState.CONNECTING -> stringResource(R.string.connecting_badge)
            AccessState.DISCONNECTED -> stringResource(R.string.not_connected_badge)
        }
        // Only a disconnected or connecting pill is tappable, to trigger a reconnect.
        StatusPill(
            label = statusLabel,
            color = if (connected) palette.ok else MaterialTheme.colorScheme.onSurfaceVariant,
            dotColor = if (connected) palette.ok else MaterialTheme.colorScheme.onSurfaceVariant,
            fillColor = if (connected) palette.ok.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.40f),
            borderColor = if (connected) palette.ok.copy(alpha = 0.24f) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
            pulsing = false,
            modifier = if (connected) Modifier else Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onReconnect),
        )
        // The clock and date sit last, at the far end of the row.
        HeaderClock(clockVisible, dateVisible, clockFormat, dateFormat)
        }
    }
}

@Composable
private fun HeaderClock(
    clockVisible: Boolean,
    dateVisible: Boolean,
    clockFormat: ClockFormat,
    dateFormat: DateDisplayFormat
) {
    // With both hidden nothing is composed, so no ticking state is created.
    if (!clockVisible && !dateVisible) return
    val p = LocalGlassPalette.current
    val clockStyle = MaterialTheme.typography.titleMedium.copy(fontFamily = IBMPlexMono)
    // The date uses a smaller style only when it sits under the clock.
    val dateStyle = if (clockVisible) {
        MaterialTheme.typography.labelSmall.copy(fontFamily = IBMPlexMono)
    } else {
        MaterialTheme.typography.titleMedium.copy(fontFamily = IBMPlexMono)
    }
    // Worked example: with the clock hidden and the date shown, the date gets titleMedium and
    // onSurface, the clock's own look. With the clock shown, the date drops to labelSmall in ink3.
    val dateColor = if (clockVisible) p.ink3 else MaterialTheme.colorScheme.onSurface
    Column(
        modifier = Modifier.padding(start = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        if (clockVisible) {
            // Called inside the if, so the ticking state exists only while the clock is shown and
            // is dropped when the clock is hidden.
            val clockText by rememberClockText(clockFormat)
            Text(
                text = clockText,
                style = clockStyle,
                maxLines = 1,
            )
        }
        if (dateVisible) {
            // Unlike the clock, the date is cut with an ellipsis when the column is too narrow.
            val dateText by rememberDateText(dateFormat)
            Text(
                text = dateText,
                color = dateColor,
                style = dateStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun HeaderModeSwitch(mode: UiMode, onToggle: () -> Unit) {
    // The Switch shows PROFESSIONAL as checked. Every other mode shows unchecked.
    val professional = mode == UiMode.PROFESSIONAL
    // Uses the same 38 dp height, 11 dp corners and tint as HeaderPillButton. The whole row is
    // clickable, not only the switch.
    Row(
        modifier = Modifier
            .height(38.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .border(
                1.dp,
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f),
                RoundedCornerShape(11.dp),
            )
            .clickable(onClick = onToggle)
            .padding(start = 13.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            mode.label(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
        // Unspecified drops the minimum touch target that Material gives the Switch, so the switch
        // does not push the 38 dp row taller.
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
        ) {
            // The switch only toggles; the new checked value is ignored.
            val onToggleAsSwitchChange = remember(onToggle) { { _: Boolean -> onToggle() } }
            // scale(0.72f) only shrinks the drawing. The switch still takes its full layout size
            // inside the row.
            Switch(
                checked = professional,
                onCheckedChange = onToggleAsSwitchChange,
                modifier = Modifier.scale(0.72f),
            )
        }
    }
}

/** A tappable header pill: an icon and a short label, styled like [HeaderModeSwitch]. */
@Composable
private fun HeaderPillButton(vector: ImageVector, label: String, onClick: () -> Unit) {
    // clickable comes before padding, so a tap anywhere on the padded row calls onClick.
    Row(
        modifier = Modifier
            .height(38.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f), RoundedCornerShape(11.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the label text is what accessibility services read.
        Icon(vector, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The clock in [format], re-formatted as time passes. */
@Composable
private fun rememberClockText(format: ClockFormat): State<String> = rememberTickingDateTime(format.pattern)

/** The date in [format], re-formatted as time passes. */
@Composable
private fun rememberDateText(format: DateDisplayFormat): State<String> = rememberTickingDateTime(format.pattern)
