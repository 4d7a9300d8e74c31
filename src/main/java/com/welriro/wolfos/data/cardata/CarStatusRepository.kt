/*
 * Builds one live CarStatus from three separately driven streams: a connectivity callback, a GPS
 * provider poll every 3 seconds and a vehicle poll every second whose source depends on the
 * privileged backend. standAside flips the shared aside flow, and through flatMapLatest this
 * cancels both polls and replays the cached lastGps and lastSample instead. The vehicle source is
 * resolved once per backend and kept in found. A change of backend or of aside cancels the running
 * vehicle loop before a new one starts.
 */
package com.welriro.wolfos.data.cardata

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.welriro.wolfos.core.model.CarStatus
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * Combines network connectivity, the GPS provider switch and vehicle readings
 * into a single [CarStatus] stream.
 */
class CarStatusRepository(
    private val context: Context,
    private val privilege: PrivilegeManager,
    private val resolver: VehicleDataResolver = VehicleDataResolver(context, privilege),
) {

    /** The backend and the resolved vehicle source that last answered, reused while the backend stays the same. */
    @Volatile
    private var found: Pair<PrivilegedShell.Backend, VehicleDataResolver.Resolved>? = null

    // Last values read, replayed while standing aside.
    @Volatile
    private var lastGps: Boolean? = null

    /**
     * Written by every vehicle read. Null means nothing has been read yet, so standing aside
     * before the first read emits no vehicle value.
     */
    @Volatile
    private var lastSample: VehicleSample? = null

    /** While true, neither the car nor the GPS provider is polled. */
    private val aside = MutableStateFlow(false)

    /**
     * The early return skips repeating the log line, since aside as a StateFlow would ignore an
     * equal value anyway.
     */
    fun standAside(standAside: Boolean) {
        if (aside.value == standAside) return
        aside.value = standAside
        Log.i(TAG, if (standAside) "standing aside: the car is asked nothing" else "reading the car again")
    }

    /**
     * combine emits nothing until each of the three flows has produced a value. After that, a
     * change in any one re-emits with the latest values of the other two.
     */
    fun observeStatus(): Flow<CarStatus> = combine(
        observeNetworkConnected(),
        observeGpsEnabled(),
        observeVehicle(),
    ) { connected, gps, vehicle ->
        CarStatus(connected, gps, vehicle.readings, vehicle.gear)
    }

    /**
     * flatMapLatest cancels the previous inner flow on every backend or aside change. For example,
     * switching backend stops the old read loop mid-delay.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun observeVehicle(): Flow<VehicleSample> =
        combine(privilege.backendState, aside) { backend, standingAside -> backend to standingAside }
            .flatMapLatest { (backend, standingAside) ->
                if (standingAside) {
                    // If this sample equals the last one emitted, distinctUntilChanged drops it,
                    // so toggling aside alone changes nothing downstream.
                    lastSample?.let { flowOf(it) } ?: emptyFlow()
                } else if (backend == PrivilegedShell.Backend.NONE) {
                    flowOf(VehicleSample.EMPTY)
                } else {
                    vehicleSamples(backend)
                }
            }.distinctUntilChanged()

    private fun vehicleSamples(backend: PrivilegedShell.Backend): Flow<VehicleSample> = flow {
        // Reuse the source resolved for this backend; otherwise show an empty sample while resolving.
        val resolved = found?.takeIf { it.first == backend }?.second ?: run {
            // Emitting the empty sample before resolving gives combine a vehicle value, so the
            // status appears without waiting for resolution.
            emit(VehicleSample.EMPTY)
            // A null result ends this flow after the empty sample. Nothing retries until the
            // backend or aside changes again.
            val resolved = resolver.resolve() ?: return@flow
            found = backend to resolved
            resolved
        }
        // Ends only when flatMapLatest or the collector cancels the flow.
        while (true) {
            val sample = resolved.source.read(resolved.metrics)
            lastSample = sample
            emit(sample)
            delay(VEHICLE_POLL_INTERVAL_MS)
        }
    }

    private fun observeNetworkConnected(): Flow<Boolean> = callbackFlow {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Every callback re-reads the default network instead of using the network passed in.
            // Losing a non-default network therefore still reports the current default state.
            override fun onAvailable(network: Network) { trySend(hasActiveNetwork(connectivityManager)) }
            override fun onLost(network: Network) { trySend(hasActiveNetwork(connectivityManager)) }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(hasActiveNetwork(connectivityManager))
            }
        }

        // Sending an initial value means the flow emits even if no callback ever fires.
        trySend(hasActiveNetwork(connectivityManager))
        connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)

        // Unregisters the callback once the collector cancels.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    /**
     * True only when an active network exists and declares the INTERNET capability; validation is
     * not checked.
     */
    private fun hasActiveNetwork(connectivityManager: ConnectivityManager): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Polls whether `LocationManager.GPS_PROVIDER` is switched on; replays the last value while standing aside. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun observeGpsEnabled(): Flow<Boolean> =
        aside.flatMapLatest { standingAside ->
            if (standingAside) {
                lastGps?.let { flowOf(it) } ?: emptyFlow()
            } else {
                flow {
                    // The safe cast makes a missing service report false on every poll instead of
                    // throwing.
                    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                    while (true) {
                        val enabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        lastGps = enabled
                        emit(enabled)
                        delay(GPS_POLL_INTERVAL_MS)
                    }
                }
            }
        }.distinctUntilChanged()

    private companion object {
        const val TAG = "CarStatusRepository"
        const val GPS_POLL_INTERVAL_MS = 3000L
        const val VEHICLE_POLL_INTERVAL_MS = 1000L
    }
}
