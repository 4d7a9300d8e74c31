/*
 * Delegates a zone callback to the view model's bound selectLampZone reference.
 */
package com.welriro.wolfos.ui.theming

import com.welriro.wolfos.core.model.LampZone

internal class SelectLampZone(
    private val viewModel: ThemingViewModel,
) : (LampZone) -> Unit by viewModel::selectLampZone
