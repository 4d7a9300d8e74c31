package com.welriro.wolfos.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.welriro.wolfos.R

/**
 * Held as top-level values so every use gets the same lambda instance; the RowScope receiver lets
 * each label fill a button's content slot.
 */
internal val restartDialogTitle: @Composable () -> Unit = { Text(stringResource(R.string.dash_restart_title)) }

internal val restartDialogCloseLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }

internal val restartDialogNowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dash_restart_now)) }

internal val restartDialogCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dash_restart_cancel)) }
