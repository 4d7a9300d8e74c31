package com.welriro.wolfos.ui.library

import android.content.Context
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The Library browse surface, rendered inside a [WebView] from assets/library.html.
 * This wrapper owns the Kotlin↔JavaScript boundary: the page calls `window.WolfOS.*`.
 * It holds no platform dependencies — the host activity supplies the callbacks.
 */
class LibraryPage {
    private companion object {
        /**
         * Becomes the page's `window.WolfOS` global; renaming it breaks every call the page makes.
         */
        const val BRIDGE_NAME = "WolfOS"
        const val PAGE_URL = "file:///android_asset/library.html"
    }

    /** Install requested for catalog entry [id]. */
    @Volatile var onInstall: (id: String) -> Unit = {}
    /** Open the app [id]. */
    @Volatile var onOpen: (id: String) -> Unit = {}
    /** Uninstall the app [id]. */
    @Volatile var onUninstall: (id: String) -> Unit = {}
    /** Pause/resume the install in flight for catalog entry [id]. */
    @Volatile var onPauseInstall: (id: String) -> Unit = {}
    /** Cancel the install in flight for catalog entry [id]. */
    @Volatile var onCancelInstall: (id: String) -> Unit = {}
    /** Refresh requested by the page. */
    @Volatile var onRefresh: () -> Unit = {}
    /** More entries requested by the page. */
    @Volatile var onLoadMore: () -> Unit = {}

    private var web: WebView? = null

    /** True once the page has finished loading. */
    var ready by mutableStateOf(false)
        private set

    /** Returns the page WebView, creating + loading it once. */
    fun webView(context: Context, background: Int): WebView = web ?: WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        )
        settings.javaScriptEnabled = true
        settings.blockNetworkImage = false
        settings.domStorageEnabled = true
        setBackgroundColor(background)
        addJavascriptInterface(bridge, BRIDGE_NAME)
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Snapshot state, so observing composables recompose once loading completes.
                ready = true
            }
        }
        loadUrl(PAGE_URL)
        web = this
    }.also { w ->
        // A retained WebView may still be attached to an old parent; detach it before reuse.
        (w.parent as? ViewGroup)?.removeView(w)
        // Runs for both new and reused views, so a changed background color still applies on
        // reuse.
        w.setBackgroundColor(background)
    }

    fun dispose() {
        web?.apply {
            (parent as? ViewGroup)?.removeView(this)
            removeJavascriptInterface(BRIDGE_NAME)
            destroy()
        }
        web = null
        // Resetting lets the next webView() call build and load a fresh page, and observers wait
        // for that load again.
        ready = false
    }

    private val bridge = object {
        @JavascriptInterface fun install(id: String) = onInstall(id)
        @JavascriptInterface fun open(id: String) = onOpen(id)
        @JavascriptInterface fun uninstall(id: String) = onUninstall(id)
        @JavascriptInterface fun pauseInstall(id: String) = onPauseInstall(id)
        @JavascriptInterface fun cancelInstall(id: String) = onCancelInstall(id)
        @JavascriptInterface fun refresh() = onRefresh()
        @JavascriptInterface fun loadMore() = onLoadMore()
    }
}
