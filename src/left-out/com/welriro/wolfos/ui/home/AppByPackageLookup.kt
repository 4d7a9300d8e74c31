/*
 * Looks up a car app by its exact package name, giving null when absent.
 */
package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.CarApp

class AppByPackageLookup(
    private val apps: Map<String, CarApp>,
) {
    fun invoke(packageName: String): CarApp? = apps[packageName]
}
