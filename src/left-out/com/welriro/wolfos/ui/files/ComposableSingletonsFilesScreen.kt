/*
 * Holds stateless composable lambdas as shared singleton instances: status messages drawn through
 * InfoText, icons with spoken labels, and a progress indicator. Because each value sits in an
 * object and @JvmField makes it a plain static field, every caller gets the same instance.
 */
package com.welriro.wolfos.ui.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.welriro.wolfos.R

/**
 * Lambdas do [FilesScreen].
 */
internal object ComposableSingletonsFilesScreen {
    /**
     * Both message lambdas go through InfoText, so they share its look and differ only in their
     * string resource.
     */
    @JvmField
    val lambda_148278405: @Composable () -> Unit =
        { InfoText(stringResource(R.string.files_empty)) }

    @JvmField
    val lambda_339768701: @Composable () -> Unit =
        { InfoText(stringResource(R.string.files_not_connected)) }

    /**
     * Icon labels come from resources, so screen readers announce the localized action.
     */
    @JvmField
    val lambda_360632922: @Composable () -> Unit = { Icon(
        imageVector = Icons.Filled.KeyboardArrowUp,
        contentDescription = stringResource(R.string.files_up)
    ) }

    @JvmField
    val lambda_1178584783: @Composable () -> Unit = { Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = stringResource(R.string.files_refresh)
    ) }

    /**
     * With no progress value, CircularProgressIndicator is the indeterminate form and keeps
     * spinning until it leaves the composition.
     */
    @JvmField
    val lambda_1833211188: @Composable () -> Unit = { CircularProgressIndicator() }
}
