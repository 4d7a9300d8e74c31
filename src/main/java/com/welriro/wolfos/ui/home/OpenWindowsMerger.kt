package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.RunningWindow

class OpenWindowsMerger {
    fun merge(
        live: List<RunningWindow>,
        openFallback: List<RunningWindow>,
    ): List<RunningWindow> {
        val visibleIds = live.mapTo(mutableSetOf()) { it.instanceId }
        val visiblePackages = live.mapTo(mutableSetOf()) { it.app.packageName }
        // Recent-only entries are dropped once their package is live
        val restored = openFallback.filter { window ->
            window.instanceId !in visibleIds &&
                (!window.recentOnly || window.app.packageName !in visiblePackages)
        }
        // Live windows come first in their own order; for example, live [A] and fallback [A, B]
        // give [A, B].
        return live + restored
    }
}
