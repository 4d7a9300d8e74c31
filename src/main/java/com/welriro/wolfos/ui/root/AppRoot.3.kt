package com.welriro.wolfos.ui.root

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.ui.components.ScreenActionsHost
import com.welriro.wolfos.ui.screens.ScreenTarget
import com.welriro.wolfos.ui.settings.UpdateViewModel
import com.welriro.wolfos.ui.util.showToast
import com.welriro.wolfos.ui.wallpaper.WallpaperViewModel

/** Notifies [VerificationViewModel] each time the app becomes visible. */
internal fun visibleOnStartEffect(
    model: VerificationViewModel,
    scope: LifecycleStartStopEffectScope,
): LifecycleStopOrDisposeEffectResult {
    model.onAppVisible()
    // Nothing needs undoing on stop.
    return scope.onStopOrDispose {
    }
}

/** Triggers the update auto-check whenever the app comes to the foreground. */
internal fun autoCheckOnStartEffect(
    model: UpdateViewModel,
    scope: LifecycleStartStopEffectScope,
): LifecycleStopOrDisposeEffectResult {
    model.autoCheck()
    return scope.onStopOrDispose {
    }
}

internal fun createFlagState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun createDestinationState(): MutableState<Destination> {
    return mutableStateOf(Destination.DASHBOARD)
}

private fun readDestination(state: MutableState<Destination>): com.welriro.wolfos.ui.root.Destination {
    return state.value
}

private fun readScreenTarget(state: MutableState<ScreenTarget>): ScreenTarget {
    return state.value
}

internal fun createPendingDisplayState(): MutableState<Int?> {
    return mutableStateOf<Int?>(null)
}

private fun readPendingDisplay(state: MutableState<Int?>): Int? {
    return state.value
}

internal fun onWallpaperPicked(
    resolver: ContentResolver,
    model: WallpaperViewModel,
    state: MutableState<Int?>,
    state1: MutableState<Destination>,
    uri: Uri?,
) {
    // With no pending display the picked result is ignored, so only results from launchMediaPicker
    // are applied.
    val integer = readPendingDisplay(state)
    if (integer != null) {
        val intValue: Int = integer
        // The pending display is cleared before the null check so that a cancelled pick leaves no
        // stale display behind.
        state.value = null
        if (uri == null) return
        val type = resolver.getType(uri)
        val kind = if (type != null && type.startsWith("video/")) {
            WallpaperKind.VIDEO
        } else {
            WallpaperKind.IMAGE
        }
        model.selectDisplay(intValue)
        model.onMediaPicked(uri, kind)
        state1.value = Destination.WALLPAPER
    }
}

/** Opens the media picker for [screen], falling back to a generic file picker and
 *  finally to a toast when no picker can be launched. */
internal fun launchMediaPicker(
    state: MutableState<Int?>,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    launcher1: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    screen: CarDisplay,
) {
    // The display is recorded before launching because onWallpaperPicked reads it when the result
    // arrives.
    state.value = screen.displayId
    // A launch throws when no activity can handle the request, so each picker is tried inside
    // runCatching.
    val first = runCatching { launcher.launch(arrayOf("image/*", "video/*")) }
    if (first.isFailure) {
        val second = runCatching { launcher1.launch("*/*") }
        if (second.isFailure) {
            // Both pickers failed, so no result will arrive and the pending display is dropped.
            state.value = null
            val string1 = context.getString(R.string.screen_target_no_files)
            context.showToast(string1)
        }
    }
}

internal fun clearDisplayScreen(model: RootViewModel, display: CarDisplay) {
    model.clearScreen(display)
}

internal fun bringDisplayHere(model: RootViewModel, display: CarDisplay, display1: CarDisplay) {
    model.bringHere(display, display1)
}

internal fun onScreenTargetPicked(
    state: MutableState<ScreenTarget>,
    target: ScreenTarget,
) {
    state.value = target
}

internal fun applyGlobalActions(host: ScreenActionsHost, list: List<Any?>, list1: List<Any?>) {
    // Actions from list come first, followed by those from list1.
    host.setGlobalActions(list + list1)
}
