/*
 * Holds the sound screen's fixed labels and a title as shared composable lambdas, each showing one
 * localized string resource.
 */
package com.welriro.wolfos.ui.sounds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welriro.wolfos.R

internal object ComposableSingletonsSoundsScreen {
    /**
     * The RowScope receiver lets these labels fill row-shaped content slots, such as a Material3
     * button's.
     */
    val removeButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.sounds_remove))
    }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * This one has no receiver, so it fits slots without a row scope.
     */
    val removeTitle: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.sounds_remove_title))
    }

    val stopAllButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.sounds_stop_all))
    }
}
