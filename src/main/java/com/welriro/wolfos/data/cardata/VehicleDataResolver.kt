package com.welriro.wolfos.data.cardata

import android.content.Context
import android.util.Log
import com.welriro.wolfos.core.model.VehicleMetric
import com.welriro.wolfos.data.privilege.PrivilegedShell

/**
 * Decides which data source to use on this head unit.
 *
 * The order is fixed: the BYD Auto hub first, the vendor `car` service second,
 * a shell dump last. The first source that reports any metric wins.
 *
 * A source that is present but empty is skipped.
 */
class VehicleDataResolver(
    context: Context,
    privilege: PrivilegedShell,
    private val sources: List<VehicleSource> = listOf(
        BydAutoSource(privilege, context),
        CarServiceSource(privilege),
        ShellDumpSource(privilege),
    ),
) {

    /**
     * metrics is the non-empty set that this source's discover() returned.
     */
    data class Resolved(val source: VehicleSource, val metrics: Set<VehicleMetric>)

    /** The chosen source with its working metric set, or null when no source reports any metric. */
    suspend fun resolve(): Resolved? {
        /**
         * Sources are probed one at a time in list order; once one reports a metric, later sources
         * are never probed.
         */
        for (source in sources) {
            val metrics = source.discover()
            if (metrics.isNotEmpty()) {
                Log.d(TAG, "${source.name}: ${metrics.map { it.name }}")
                return Resolved(source, metrics)
            } else {
                Log.d(TAG, "${source.name}: nothing")
            }
        }
        Log.d(TAG, "no vehicle data source on this unit")
        /**
         * Reached only when every source reported an empty set, or when the list itself is empty.
         */
        return null
    }

    private companion object {
        const val TAG = "VehicleDataResolver"
    }
}
