/*
 * Holds two composable lambdas, each kept as one shared instance in an object, so every caller
 * gets the same value on every recomposition instead of a new one; neither captures outside state,
 * and both read their text from string resources when composed.
 */
package com.welriro.wolfos.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.welriro.wolfos.R

/**
 * Lambdas do [FileViewer].
 */
internal object ComposableSingletonsFileViewer {
    /**
     * Close icon whose accessibility label comes from the files_close resource.
     */
    @JvmField
    val `lambda-617180130`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.files_close)
    ) }

    /**
     * Runs in a RowScope, so the 18 dp icon and the padded label sit side by side; the icon's
     * description is null because the text beside it already names the action.
     */
    @JvmField
    val `lambda-1964553101`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Text(
            text = stringResource(R.string.files_open_with),
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}
