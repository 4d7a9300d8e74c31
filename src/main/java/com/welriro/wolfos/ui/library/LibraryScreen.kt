/*
 * Renders the app library as a web page inside a WebView hosted by an AndroidView, and pushes
 * three JSON strings into it: theme colours, localized labels and the catalogue state. State flows
 * from the view model's uiState through LibraryUiState.toJson and Color.css into those strings,
 * which are re-sent through evaluateJavascript once the page reports ready. User actions flow back
 * through callbacks on LibraryPage, which a SideEffect points at the view model. One-shot messages
 * from the view model appear as toasts and are then acknowledged so they are not shown again.
 */
package com.welriro.wolfos.ui.library

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.ui.components.ScreenActionStack
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.util.showToast
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app library: a web page in an [AndroidView], fed the theme, the labels
 * and the catalogue state as JSON once the page is ready.
 */
@Composable
fun LibraryScreen(
    contentPadding: PaddingValues,
    page: LibraryPage,
    modifier: Modifier = Modifier,
    viewModel: LibraryViewModel = viewModel(factory = LibraryViewModel.Factory),
) {
    // A change in uiState recomposes the screen, which rebuilds stateJson and re-runs the
    // AndroidView update block with the new payload.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val message by viewModel.messages.collectAsStateWithLifecycle()
    val palette = LocalGlassPalette.current
    val context = LocalContext.current

    // The keys are the names the page script reads. They are rebuilt on each composition, so a
    // locale change delivers freshly resolved strings.
    val labels = JSONObject(
        mapOf(
            "search" to stringResource(R.string.library_search),
            "all" to stringResource(R.string.category_all),
            "install" to stringResource(R.string.library_install),
            "update" to stringResource(R.string.library_update),
            "open" to stringResource(R.string.library_open),
            "uninstall" to stringResource(R.string.library_uninstall),
            "downloading" to stringResource(R.string.library_downloading),
            "paused" to stringResource(R.string.library_paused),
            "pause" to stringResource(R.string.library_pause),
            "resume" to stringResource(R.string.library_resume),
            "cancel" to stringResource(R.string.cancel),
            "installing" to stringResource(R.string.install_title),
            "empty" to stringResource(R.string.library_no_match),
            "emptyCatalogue" to stringResource(R.string.library_empty),
            "error" to stringResource(R.string.library_error),
            "retry" to stringResource(R.string.files_retry),
            "notConfigured" to stringResource(R.string.library_not_configured),
            "notConfiguredHow" to stringResource(R.string.library_not_configured_how),
            "installedVersion" to stringResource(R.string.library_installed_version),
            "close" to stringResource(R.string.close),
            "fieldVersion" to stringResource(R.string.library_field_version),
            "fieldSize" to stringResource(R.string.library_field_size),
            "fieldCategory" to stringResource(R.string.library_field_category),
            "fieldPackage" to stringResource(R.string.library_field_package),
            "about" to stringResource(R.string.library_about),
        ),
    ).toString()

    // The "line" and "accent-soft" entries lower the alpha of ink and accent, so css() renders
    // them through its rgba branch rather than as hex.
    val theme = JSONObject(
        mapOf(
            "bg" to palette.bg.css(),
            "surface" to palette.surface.css(),
            "inset" to palette.inset.css(),
            "ink" to palette.ink.css(),
            "ink2" to palette.ink2.css(),
            "ink3" to palette.ink3.css(),
            "line" to palette.ink.copy(alpha = 0.10f).css(),
            "accent-soft" to palette.accent.copy(alpha = 0.28f).css(),
            "accent" to palette.accent.css(),
            "accent-ink" to palette.accentInk.css(),
            "on-accent" to palette.onAccent.css(),
            "danger" to palette.dangerFg.css(),
        ),
    ).toString()

    // This is the first locale in the user's preference list, and it is used only to format app
    // sizes.
    val locale = context.resources.configuration.locales[0]
    // A missing error or count is sent as JSON null rather than an empty string. The error is
    // resolved to its localized message here, because the page only receives text.
    val stateJson = JSONObject(
        mapOf(
            "loading" to state.loading,
            "configured" to state.configured,
            "error" to (state.error?.let { stringResource(it.messageRes()) } ?: JSONObject.NULL),
            "apps" to state.toJson(locale),
            "loadingMore" to state.loadingMore,
            "hasMore" to state.hasMore,
            "countText" to (state.count?.let { pluralStringResource(R.plurals.apps_count, it, it) }
                ?: JSONObject.NULL),
        ),
    ).toString()

    // Routes the page's callbacks to the view model after every composition.
    SideEffect {
        // Each lambda captures the current viewModel. Reassigning the lambdas after every
        // composition keeps the page from calling a stale instance.
        page.onInstall = { viewModel.install(it) }
        page.onOpen = { viewModel.open(it) }
        page.onUninstall = { viewModel.uninstall(it) }
        page.onPauseInstall = { viewModel.pauseInstall(it) }
        page.onCancelInstall = { viewModel.cancelInstall(it) }
        page.onRefresh = { viewModel.refresh() }
        page.onLoadMore = { viewModel.loadMore() }
    }

    // The effect is keyed on the message value and is cleared by messageShown() after the toast.
    // This lets a later identical message show again.
    message?.let { unread ->
        LaunchedEffect(unread) {
            context.showToast(unread)
            viewModel.messageShown()
        }
    }

    // The action stack offers a refresh that calls the same viewModel.refresh as the page's own
    // onRefresh callback.
    val adminActions = listOf(
        StackAction(
            icon = Icons.Rounded.Refresh,
            label = stringResource(R.string.stack_library_refresh),
            onClick = viewModel::refresh,
        ),
    )

    ScreenActionStack(actions = adminActions, modifier = modifier) {
        // The factory runs once and creates the WebView already painted with the palette
        // background. Later theme changes reach the view only through update.
        AndroidView(
            factory = { c -> page.webView(c, background = palette.bg.toArgb()) },
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding),
            update = { webView ->
                if (page.ready) {
                    // Re-applying the native background keeps the area behind the page in step
                    // with the palette when the theme changes.
                    webView.setBackgroundColor(palette.bg.toArgb())
                    // While the page is not ready, nothing is sent. Theme, labels and state then
                    // go together on the first update run after ready is true.
                    webView.evaluateJavascript("window.library.setTheme($theme)", null)
                    webView.evaluateJavascript("window.library.setLabels($labels)", null)
                    webView.evaluateJavascript("window.library.setState($stateJson)", null)
                }
            },
        )
    }
}

/** A Compose colour as a CSS rule value. */
private fun Color.css(): String {
    val argb = toArgb()
    // The alpha sits in the top byte, and the shift and mask together yield 0–255.
    val alpha = (argb ushr 24) and 0xFF
    val red = (argb shr 16) and 0xFF
    val green = (argb shr 8) and 0xFF
    val blue = argb and 0xFF
    // An opaque colour becomes #RRGGBB, for example 0xFF1A2B3C gives "#1A2B3C". Otherwise rgba()
    // carries the alpha to three decimals under Locale.US, so the separator stays a dot as CSS
    // requires.
    return if (alpha == 0xFF) {
        "#%06X".format(argb and 0xFFFFFF)
    } else {
        "rgba($red, $green, $blue, ${"%.3f".format(java.util.Locale.US, alpha / 255f)})"
    }
}

/** The catalogue the page renders, with the install state folded in per card. */
private fun LibraryUiState.toJson(locale: java.util.Locale): JSONArray = JSONArray().apply {
    // One JSON object is produced per card, in catalogue order.
    apps.forEach { card ->
        val app = card.app
        val installed = card.installedVersion
        // A card that is not installed gets "install". An installed card whose catalogue
        // versionName is known and differs from the installed string gets "update", so installed
        // "1.2" against catalogue "1.3" gives "update". Every other case gets "open", including a
        // null catalogue version.
        val state = when {
            installed == null -> "install"
            app.versionName != null && app.versionName != installed -> "update"
            else -> "open"
        }
        // Missing text fields become empty strings, but category and busy become JSON null.
        // versionCode is sent as text.
        put(
            JSONObject(
                mapOf(
                    "id" to app.id,
                    "name" to app.name,
                    "package" to (app.packageName ?: ""),
                    "version" to (app.versionName ?: ""),
                    "versionCode" to (app.versionCode?.toString() ?: ""),
                    "category" to (app.category ?: JSONObject.NULL),
                    "size" to (app.sizeBytes?.let { formatBytes(it, locale) } ?: ""),
                    "icon" to (app.iconUrl ?: ""),
                    "description" to (app.description ?: ""),
                    "installedVersion" to (installed ?: ""),
                    "state" to state,
                    "busy" to (card.busy?.let { progress ->
                        JSONObject(
                            mapOf(
                                "downloading" to progress.downloading,
                                "progress" to progress.progress,
                                "paused" to progress.paused,
                            ),
                        )
                    } ?: JSONObject.NULL),
                ),
            ),
        )
    }
}

// A human-readable size in binary units, up to GB.
private fun formatBytes(bytes: Long, locale: java.util.Locale): String {
    // Sizes under 1 KB are shown as raw bytes, so 512 gives "512 B".
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes.toDouble()
    var unit = -1
    // The loop divides at least once and stops at GB. For example, 5,242,880 bytes becomes 5120
    // and then 5.0, giving "5.0 MB". Anything larger than GB stays in GB, such as "2048 GB".
    do {
        value /= 1024
        unit++
    } while (value >= 1024 && unit < units.lastIndex)
    // Values of 100 or more drop the decimal, so 157,286,400 bytes gives "150 MB". The passed
    // locale chooses the decimal separator, which can be a comma.
    return String.format(locale, if (value >= 100) "%.0f %s" else "%.1f %s", value, units[unit])
}
