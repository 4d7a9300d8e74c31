/*
 * Holds two composable lambdas, each showing one string resource as Text, kept in an object so
 * every caller reuses the same two instances.
 */
package com.welriro.wolfos.ui.engine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welriro.wolfos.R

@Suppress("ktlint:standard:property-naming", "ktlint:standard:function-naming", "ktlint:standard:max-line-length", "ktlint:standard:filename")
object ComposableSingletons {
    internal val creditsTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.engine_action_credits))
    }

    /**
     * The RowScope receiver makes this fit slots typed RowScope.() -> Unit, as Material3 button
     * content is.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.engine_close))
    }
}
