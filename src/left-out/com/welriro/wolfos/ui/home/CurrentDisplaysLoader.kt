/*
 * Reads the current car displays from the view model's display repository on each call.
 */
package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.CarDisplay

class CurrentDisplaysLoader(
    private val model: HomeViewModel,
) {
    fun invoke(): List<CarDisplay> = model.displayRepository.currentDisplays()
}
