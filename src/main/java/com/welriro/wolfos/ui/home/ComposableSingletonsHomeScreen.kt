/*
 * Holds reusable Compose slot contents for the home screen as top-level lambda values, each
 * emitting one Material 3 Text or Icon, or nothing. Because each val is initialized once, every
 * caller that passes one into a slot gets the same lambda instance rather than a new one per
 * recomposition. Labels read their strings through stringResource during composition, so they
 * follow the current configuration's locale.
 */
package com.welriro.wolfos.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.InstallMobile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.welriro.wolfos.R

/**
 * A no-op slot for parameters that require content but should draw nothing.
 */
internal val emptyContent: @Composable () -> Unit = {}

/**
 * The RowScope receiver matches the content type of Material 3 button slots, so these labels can
 * be passed straight to a TextButton or Button.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val cancelTextButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.cancel))
}

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val closeButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.close))
}

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val installTitleText: @Composable (() -> Unit) = @Composable {
    Text(text = stringResource(R.string.install_title))
}

/**
 * Renders the same close string as closeButtonLabel; the two vals are separate instances backed by
 * one resource.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val closeDialogButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.close))
}

/**
 * Shares R.string.cancel with cancelTextButtonLabel and cancelDialogButtonLabel, so editing that
 * resource changes all three labels.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val dismissTextButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.cancel))
}

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val confirmButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.confirm))
}

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val cancelDialogButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(R.string.cancel))
}

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val searchIcon: @Composable (() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null,
    )
}

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val clearIcon: @Composable (() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Filled.Clear,
        contentDescription = null,
    )
}

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val searchAppsText: @Composable (() -> Unit) = @Composable {
    Text(text = stringResource(R.string.search_apps))
}

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val categoryAllText: @Composable (() -> Unit) = @Composable {
    Text(text = stringResource(R.string.category_all))
}

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val installAppIcon: @Composable (() -> Unit) = @Composable {
    // Unlike the search and clear icons, this one gets a localized description, so screen readers
    // announce it.
    Icon(
        imageVector = Icons.Outlined.InstallMobile,
        contentDescription = stringResource(R.string.action_install_app),
    )
}
