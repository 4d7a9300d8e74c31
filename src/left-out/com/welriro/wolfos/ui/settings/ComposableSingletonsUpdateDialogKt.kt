/*
 * Keeps reusable composable lambdas for the update dialog's texts: RowScope ones show the
 * download-and-install, later and close labels, while plain ones show the title or nothing. Text
 * is read from string resources at composition time, so it follows the current locale.
 */
package com.welriro.wolfos.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.welriro.wolfos.R

object `ComposableSingletons$UpdateDialogKt` {
    /**
     * RowScope receiver lets this fill a content slot laid out as a row.
     */
    internal val `lambda$_213358733`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_download_install))
    }

    internal val `lambda$_773433278`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_later))
    }

    // Intentionally empty content
    internal val `lambda$506754926`: @Composable () -> Unit = {}

    internal val `lambda$1357716850`: @Composable () -> Unit = {
        Text(stringResource(R.string.update_title))
    }

    internal val `lambda$448402658`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }

    /**
     * Renders the same title text as the lambda above.
     */
    internal val `lambda$_1082634674`: @Composable () -> Unit = {
        Text(stringResource(R.string.update_title))
    }
}
