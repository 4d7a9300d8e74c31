package com.welriro.wolfos.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.welriro.wolfos.R

private object AppPickerComposables {
    /**
     * Lambdas held as vals, so every caller passes the same instance each time.
     */
    val searchAppsText: @Composable () -> Unit = { Text(stringResource(R.string.search_apps)) }

    /**
     * A null description makes accessibility services skip this icon, unlike back and close.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, null)
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            stringResource(R.string.back)
        )
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            stringResource(R.string.close)
        )
    }
}
