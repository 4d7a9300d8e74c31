/*
 * Renders the restart modal from a RestartUiState and reports user actions through the onCancel
 * and onConfirm callbacks. Nothing is shown unless the state is open. Among the open states, a
 * non-null failureRes takes precedence over restarting, and restarting takes precedence over the
 * countdown. The confirm button, dismiss button and body text are each chosen by that same order,
 * so the three slots always agree on one of three modes.
 */
package com.welriro.wolfos.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R

/**
 * The restart-countdown dialog: a countdown by default, a "going" state
 * with an indeterminate bar while the device restarts, or an error state.
 */
@Composable
fun RestartDialog(state: RestartUiState, onCancel: () -> Unit, onConfirm: () -> Unit) {
    if (!state.open) return
    AlertDialog(
        onDismissRequest = { if (!state.restarting) onCancel() },
        confirmButton = {
            when {
                // Failure is checked before restarting, so a failure with restarting still true
                // shows Close. Close reuses onCancel rather than a separate callback.
                state.failureRes != null -> Button(onClick = onCancel, content = restartDialogCloseLabel)
                // No confirm action while restarting, and onDismissRequest above ignores back and
                // outside taps, so the user cannot leave this mode from the dialog.
                state.restarting -> {}
                else -> Button(
                    onClick = onConfirm,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                    content = restartDialogNowLabel,
                )
            }
        },
        dismissButton = {
            if (state.failureRes == null && !state.restarting) {
                // Cancel exists only in the countdown mode, which is the only mode with both
                // buttons.
                TextButton(onClick = onCancel, content = restartDialogCancelLabel)
            }
        },
        title = restartDialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Same precedence as the button slots, so the body always matches the buttons
                // shown.
                when {
                    state.failureRes != null -> Text(
                        stringResource(state.failureRes),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )

                    state.restarting -> {
                        Text(
                            stringResource(R.string.dash_restart_going),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Indeterminate, because the state holds no progress value to show.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }

                    else -> {
                        Text(stringResource(R.string.dash_restart_body), style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(10.dp))
                        // secondsLeft both picks the plural form and fills the number. In English,
                        // for example, 1 selects the singular string and 5 the plural.
                        Text(
                            pluralStringResource(R.plurals.dash_restart_countdown, state.secondsLeft, state.secondsLeft),
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        },
    )
}

/**
 * The button label lambdas below take a RowScope receiver because Button and TextButton content is
 * a RowScope lambda. The title does not need one.
 */
internal val restartDialogTitle: @Composable () -> Unit = { Text(stringResource(R.string.dash_restart_title)) }

internal val restartDialogCloseLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }

internal val restartDialogNowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dash_restart_now)) }

internal val restartDialogCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dash_restart_cancel)) }
