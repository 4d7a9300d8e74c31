package com.welriro.wolfos.ui.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.InstallMobile
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AppFilter
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.WindowMode
import com.welriro.wolfos.ui.components.ScreenActionStack
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.home.components.AppQuickMenu
import com.welriro.wolfos.ui.home.components.AppTile
import com.welriro.wolfos.ui.home.components.OpenAppsPanel
import com.welriro.wolfos.ui.util.LaunchFeedbackEffect
import com.welriro.wolfos.ui.util.UiMessageEffect
import com.welriro.wolfos.ui.util.label

/** What the file picker offers for an install. */
private const val APK_MIME = "application/vnd.android.package-archive"

/**
 * The Apps tab: search and filter the installed apps, launch them on a chosen display, act on
 * them from the quick menu, install an APK, and see the windows open on the car.
 */
@Composable
fun HomeScreen(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = viewModel(factory = HomeViewModel.Factory),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val openWindows by viewModel.openWindows.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(viewModel, lifecycle) { watchOpenApps(lifecycle, viewModel) }
    // The root doesn't collect launch feedback while this tab shows.
    LaunchFeedbackEffect(viewModel.events)
    UiMessageEffect(viewModel.messages)

    val quickMenu = remember { mutableStateOf<QuickMenuRequest?>(null) }
    val pendingConfirm = remember { mutableStateOf<PendingConfirm?>(null) }
    // A cancelled picker returns null, which hides the install dialog.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        viewModel.onInstallFilePicked(it)
    }
    LaunchedEffect(state.install) {
        if (state.install is InstallUiState.AwaitingFile) picker.launch(arrayOf(APK_MIME))
    }

    val actions = listOf(
        StackAction(
            icon = Icons.Outlined.InstallMobile,
            label = stringResource(R.string.stack_apps_install),
            onClick = viewModel::onInstallClicked,
        ),
        StackAction(
            icon = Icons.Rounded.Refresh,
            label = stringResource(R.string.stack_apps_refresh),
            onClick = viewModel::refreshApps,
            enabled = !state.isRefreshing,
        ),
    )
    ScreenActionStack(actions = actions, modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                Toolbar(state, viewModel)
                FilterRow(state, viewModel)
                DisplayRow(state, viewModel)
                if (state.isRefreshing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
                }
                AppGrid(state, viewModel, quickMenu, Modifier.weight(1f))
            }
            OpenAppsPanel(
                windows = openWindows,
                displays = state.displays,
                onOpen = viewModel::bringToFront,
                onClose = viewModel::closeWindow,
                modifier = Modifier.fillMaxHeight().padding(bottom = 12.dp),
            )
        }
    }

    quickMenu.value?.let { request ->
        val app = request.app
        AppQuickMenu(
            app = app,
            anchor = request.anchor,
            displays = state.displays,
            windowMode = state.windowMode,
            onSelectWindowMode = viewModel::onSelectWindowMode,
            onOpen = { viewModel.launch(app) },
            onOpenOn = { display -> viewModel.launch(app, display) },
            onExportApk = { viewModel.onExportApk(app) },
            onOpenSettings = { viewModel.onOpenAppSettings(app) },
            onMoveToScreen = { viewModel.onMoveRequested(app) },
            onClearData = { pendingConfirm.value = PendingConfirm.ClearData(app) },
            onDelete = { pendingConfirm.value = PendingConfirm.Delete(app) },
            onDismiss = { quickMenu.value = null },
        )
    }
    pendingConfirm.value?.let { confirm ->
        ConfirmDialog(confirm, viewModel) { pendingConfirm.value = null }
    }
    InstallDialog(state, viewModel)
    MoveDialog(state.move, viewModel)
}

// Watches the open apps only while the lifecycle is at least RESUMED.
private suspend fun watchOpenApps(
    lifecycle: Lifecycle,
    viewModel: HomeViewModel,
) {
    // The block is cancelled below RESUMED and restarted on each resume.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { viewModel.watchOpenApps() }
}

@Composable
private fun Toolbar(state: HomeUiState, viewModel: HomeViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.section_apps), style = MaterialTheme.typography.titleLarge)
            Text(
                stringResource(R.string.home_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::onQueryChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = searchAppsText,
            leadingIcon = searchIcon,
            trailingIcon = if (state.query.isEmpty()) null else {
                { IconButton(onClick = { viewModel.onQueryChange("") }, content = clearIcon) }
            },
        )
        IconButton(onClick = viewModel::onInstallClicked, content = installAppIcon)
    }
}

@Composable
private fun FilterRow(state: HomeUiState, viewModel: HomeViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.filter_by_type), style = MaterialTheme.typography.labelLarge)
        AppFilter.entries.forEach { filter ->
            FilterChip(
                selected = state.filter == filter,
                onClick = { viewModel.onSelectFilter(filter) },
                label = { Text(filter.label()) },
            )
        }
    }
}

@Composable
private fun AppFilter.label(): String = when (this) {
    AppFilter.ALL -> stringResource(R.string.filter_all)
    AppFilter.NORMAL -> stringResource(R.string.filter_normal)
    AppFilter.SYSTEM -> stringResource(R.string.filter_system)
}

/** Where a tap on a tile opens the app, and how. */
@Composable
private fun DisplayRow(state: HomeUiState, viewModel: HomeViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.launch_choose_display), style = MaterialTheme.typography.labelLarge)
        when {
            !state.displaysLoaded -> Text(stringResource(R.string.loading_screens))
            else -> state.displays.forEach { display ->
                FilterChip(
                    selected = display.displayId == state.selectedDisplay?.displayId,
                    onClick = { viewModel.onSelectDisplay(display.displayId) },
                    label = { Text(displayName(display)) },
                )
            }
        }
        if (state.displaysLoaded && state.displays.size < 2) {
            Text(
                stringResource(R.string.no_other_screens),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        WindowMode.entries.forEach { mode ->
            FilterChip(
                selected = state.windowMode == mode,
                onClick = { viewModel.onSelectWindowMode(mode) },
                label = {
                    Text(
                        stringResource(
                            if (mode == WindowMode.WINDOWED) R.string.action_windowed else R.string.action_fullscreen,
                        ),
                    )
                },
            )
        }
    }
}

/** The display's label, marked when it is the main screen. */
@Composable
private fun displayName(display: CarDisplay): String =
    if (display.isDefault) "${display.label()} · ${stringResource(R.string.badge_main)}" else display.label()

@Composable
private fun AppGrid(
    state: HomeUiState,
    viewModel: HomeViewModel,
    quickMenu: MutableState<QuickMenuRequest?>,
    modifier: Modifier,
) {
    val apps = state.visibleApps
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        when {
            state.isLoading -> CircularProgressIndicator()
            apps.isEmpty() -> Text(
                stringResource(R.string.apps_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 128.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(apps, key = { it.id }) { app ->
                    // Keyed so the tile keeps one lambda across recompositions, rebuilt only when
                    // viewModel or app changes.
                    val onClick = remember(viewModel, app) { { viewModel.launch(app) } }
                    val onLongClick = remember(app) {
                        { anchor: Rect ->
                            // Overwrites any earlier request, so only the latest app and anchor
                            // remain.
                            quickMenu.value = QuickMenuRequest(app = app, anchor = anchor)
                        }
                    }
                    // The card is marked while an action runs on its app.
                    AppTile(
                        app = app,
                        selected = app.packageName == state.busyPackage,
                        onClick = onClick,
                        onLongClick = onLongClick,
                    )
                }
            }
        }
    }
}

@Composable
private fun ConfirmDialog(confirm: PendingConfirm, viewModel: HomeViewModel, onDone: () -> Unit) {
    val app: CarApp = confirm.app
    val (title, body) = when (confirm) {
        is PendingConfirm.Delete -> R.string.confirm_delete_title to R.string.confirm_delete_body
        is PendingConfirm.ClearData -> R.string.confirm_clear_title to R.string.confirm_clear_body
    }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(title, app.label)) },
        text = { Text(stringResource(body, app.label)) },
        confirmButton = {
            TextButton(
                onClick = {
                    when (confirm) {
                        is PendingConfirm.Delete -> viewModel.onUninstall(app)
                        is PendingConfirm.ClearData -> viewModel.onClearData(app)
                    }
                    onDone()
                },
                content = confirmButtonLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDone, content = dismissTextButtonLabel) },
    )
}

@Composable
private fun InstallDialog(state: HomeUiState, viewModel: HomeViewModel) {
    val install = state.install
    if (install == InstallUiState.Hidden) return
    AlertDialog(
        onDismissRequest = viewModel::onInstallDismissed,
        title = installTitleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (install) {
                    InstallUiState.Hidden -> Unit
                    InstallUiState.ChoosingDisplay -> {
                        Text(stringResource(R.string.install_choose_display))
                        Text(
                            stringResource(R.string.install_choose_display_body),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        state.installTargets.forEach { display ->
                            Text(
                                displayName(display),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { viewModel.onInstallDisplayChosen(display) }
                                    .padding(vertical = 12.dp),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                    is InstallUiState.AwaitingFile -> Text(stringResource(R.string.install_choose_display_body))
                    is InstallUiState.Copying -> {
                        Text(stringResource(R.string.install_copying))
                        LinearProgressIndicator(progress = { install.fraction }, modifier = Modifier.fillMaxWidth())
                    }
                    is InstallUiState.Installing -> {
                        Text(
                            install.appLabel?.let { stringResource(R.string.install_running, it) }
                                ?: stringResource(R.string.install_running_unknown),
                        )
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    is InstallUiState.Done -> {
                        Text(stringResource(R.string.install_done), style = MaterialTheme.typography.titleMedium)
                        Text(
                            install.appLabel?.let { stringResource(R.string.install_success, it) }
                                ?: stringResource(R.string.install_success_unknown),
                        )
                    }
                    is InstallUiState.Failed ->
                        Text(stringResource(install.messageRes, install.detail.orEmpty()).trimEnd(':', ' '))
                }
            }
        },
        confirmButton = {
            // Nothing to confirm while the flow runs; a finished flow is closed.
            if (install is InstallUiState.Done || install is InstallUiState.Failed) {
                TextButton(onClick = viewModel::onInstallDismissed, content = closeButtonLabel)
            }
        },
        dismissButton = {
            if (!install.isBusy && install !is InstallUiState.Done && install !is InstallUiState.Failed) {
                TextButton(onClick = viewModel::onInstallDismissed, content = cancelTextButtonLabel)
            }
        },
    )
}

@Composable
private fun MoveDialog(move: MoveUiState, viewModel: HomeViewModel) {
    val app = when (move) {
        MoveUiState.Hidden -> return
        is MoveUiState.Choosing -> move.app
        is MoveUiState.Installing -> move.app
        is MoveUiState.Done -> move.app
        is MoveUiState.Failed -> move.app
    }
    AlertDialog(
        onDismissRequest = viewModel::onMoveDismissed,
        title = { Text(stringResource(R.string.move_app_title, app.label)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (move) {
                    MoveUiState.Hidden -> Unit
                    is MoveUiState.Choosing -> {
                        if (move.targets.isEmpty()) {
                            Text(stringResource(R.string.move_no_targets))
                        } else {
                            Text(stringResource(R.string.move_choose_body))
                        }
                        move.targets.forEach { target ->
                            MoveTargetRow(target) { viewModel.onMoveTargetChosen(target) }
                        }
                        if (move.checking) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    is MoveUiState.Installing -> {
                        Text(stringResource(R.string.move_running, app.label, move.target.display.label()))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    is MoveUiState.Done ->
                        Text(stringResource(R.string.move_success, app.label, move.target.display.label()))
                    is MoveUiState.Failed ->
                        Text(stringResource(move.messageRes, move.detail.orEmpty()).trimEnd(':', ' '))
                }
            }
        },
        confirmButton = {
            if (move is MoveUiState.Done || move is MoveUiState.Failed) {
                TextButton(onClick = viewModel::onMoveDismissed, content = closeDialogButtonLabel)
            }
        },
        dismissButton = {
            if (move is MoveUiState.Choosing) {
                TextButton(onClick = viewModel::onMoveDismissed, content = cancelDialogButtonLabel)
            }
        },
    )
}

@Composable
private fun MoveTargetRow(target: MoveTarget, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.move_user, target.display.label(), target.userId),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        if (target.installed == true) {
            Text(
                stringResource(R.string.move_user_installed),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (target.installed == null) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
}
