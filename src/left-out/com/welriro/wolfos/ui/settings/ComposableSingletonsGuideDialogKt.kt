/*
 * Holds one shared composable lambda that draws the filled Close icon, with its accessibility
 * description taken from the close string resource.
 */
package com.welriro.wolfos.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.welriro.wolfos.R

object `ComposableSingletons$GuideDialogKt` {
    // Close icon of the guide dialog
    internal val `lambda$937849141`: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
    }
}
