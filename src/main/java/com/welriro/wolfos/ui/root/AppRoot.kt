package com.welriro.wolfos.ui.root

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.ui.components.LocalScreenActions
import com.welriro.wolfos.ui.components.ScreenActionsHost
import com.welriro.wolfos.ui.settings.SettingsViewModel
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalUiMode
import com.welriro.wolfos.ui.theme.isDark
import com.welriro.wolfos.ui.theme.professionalShapes
import com.welriro.wolfos.ui.theme.standardShapes

private val RAIL_ACTION_MARGIN = 20.dp
private val RAIL_EDGE_SHADE = 22.dp
private val RAIL_LOCK_BADGE = 14.dp
private val RAIL_LOCK_ICON = 9.dp

/**
 * Each view model defaults to the instance scoped to the nearest ViewModelStoreOwner. Callers can
 * pass their own instead.
 */
@Composable
fun AppRoot(
  opensOn: String? = null,
  onOpened: () -> Unit = {},
  rootViewModel: RootViewModel = viewModel(factory = RootViewModel.Factory),
  settingsViewModel: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory),
  verificationViewModel: VerificationViewModel = viewModel(factory = VerificationViewModel.Factory),
) {
  // These flows are collected only while the lifecycle is at least STARTED. Any new value
  // recomposes the whole root, because each one is passed down as a plain value.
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

  AppLauncherTheme(darkTheme = themeMode.isDark(), accent = themeAccent) {
    // Layout direction is pinned to left-to-right whatever language is chosen, so right-to-left
    // languages keep the same layout. Shapes are picked again whenever uiMode changes.
    CompositionLocalProvider(
      LocalLayoutDirection provides LayoutDirection.Ltr,
      LocalUiMode provides uiMode,
      LocalAppShapes provides
        if (uiMode == UiMode.PROFESSIONAL) professionalShapes else standardShapes,
      LocalScreenActions provides screenActions,
    ) {
      // The same actions host goes down both as a parameter and through LocalScreenActions.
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
