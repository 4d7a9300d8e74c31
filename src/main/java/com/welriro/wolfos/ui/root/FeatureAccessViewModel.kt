/*
 * Turns each feature key into a shared StateFlow of FeatureAccess by combining the gate's unlocked
 * flag with the VIN from the stored license settings. The state starts as Unknown until both
 * sources have emitted. A locked result carries the VIN and an add-on link built from it. Factory
 * takes the three dependencies from the application's container.
 */
package com.welriro.wolfos.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.license.LicenseRepository
import com.welriro.wolfos.data.settings.SettingsRepository

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Exposes, per add-on-gated feature, whether this install is entitled to it.
 *
 * The check itself is [LicenseGate]'s; this only *watches* it and projects the answer as a
 * [FeatureAccess], with a purchase link for the car's VIN when the feature is locked.
 */
internal class FeatureAccessViewModel(
    private val gate: LicenseGate,
    private val settings: SettingsRepository,
    private val repository: LicenseRepository,
) : ViewModel() {

    /**
     * combine emits only after both flows have produced a value. stateIn keeps the upstream
     * running for STOP_TIMEOUT_MS after the last collector leaves, so a short gap in collection
     * does not restart the check.
     */
    private fun access(feature: String): StateFlow<FeatureAccess> =
        combine(gate.feature(feature), settings.license.map { it?.vin }.distinctUntilChanged()) { unlocked, vin ->
            when {
                // When no VIN is stored, vin is null and buyUrl is null, and addOnUrl is not
                // called.
                unlocked -> FeatureAccess.Unlocked
                else -> FeatureAccess.Locked(vin, vin?.let { repository.addOnUrl(feature, it) })
            }
        }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), FeatureAccess.Unknown)

    /**
     * Each property calls access once during construction, so every feature key gets its own flow.
     */
    val engineSound: StateFlow<FeatureAccess> = access("engine-sound")
    val sounds: StateFlow<FeatureAccess> = access("sounds")

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast requires the Application to be an AppLauncherApplication; any other
                // type throws a ClassCastException.
                val container = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as AppLauncherApplication).container
                FeatureAccessViewModel(container.licenseGate, container.settingsRepository, container.licenseRepository)
            }
        }

        private const val STOP_TIMEOUT_MS = 5_000L
    }
}
