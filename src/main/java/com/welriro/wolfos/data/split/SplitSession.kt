package com.welriro.wolfos.data.split

import com.welriro.wolfos.core.model.PaneArrangement

/**
 * A split's arrangement plus each pane's occupant, encodable to and decodable from a single line.
 */
data class SplitSession(
    val arrangement: PaneArrangement,
    /** One entry per pane, in pane order; null is an empty pane. */
    val apps: List<PaneApp?>,
) {
    data class PaneApp(val packageName: String, val activityName: String)

    val panes: Int get() = apps.size

    /** The arrangement name, then each occupant as `package/activity` (empty when the pane has none), `;`-joined. */
    fun encode(): String = buildString {
        // Two panes with the second empty encode as "NAME;p/a;", so the trailing empty entry keeps
        // the pane count.
        append(arrangement.name)
        apps.forEach { app ->
            append(SEPARATOR)
            if (app != null) append(app.packageName).append('/').append(app.activityName)
        }
    }

    companion object {
        private const val SEPARATOR = ';'

        fun decode(line: String?): SplitSession? {
            if (line.isNullOrBlank()) return null
            val parts = line.split(SEPARATOR)
            val arrangement = PaneArrangement.entries.firstOrNull { it.name == parts.first() }
                ?: return null
            // The bare return null exits decode, so one malformed entry rejects the whole line.
            val apps = parts.drop(1).map { entry ->
                if (entry.isEmpty()) return@map null
                val slash = entry.indexOf('/')
                // A slash needs text on both sides, so "/a" and "p/" are both malformed.
                if (slash <= 0 || slash == entry.lastIndex) return null
                PaneApp(entry.substring(0, slash), entry.substring(slash + 1))
            }
            // A line holding only the arrangement name has no panes and is rejected.
            if (apps.isEmpty()) return null
            return SplitSession(arrangement, apps)
        }
    }
}
