/*
 * Maps model enum values to localized labels and icons for display. Each `@Composable` label()
 * resolves a string resource through `stringResource`, so it can only be called during
 * composition. The `icon` properties are plain getters and can be read anywhere. CarDisplay is
 * labelled by its `kind` rather than by itself, and only the OTHER kind adds the display's id to
 * the text. Because no `when` here has an `else` branch, adding a constant to any of these types
 * stops compilation until a branch is added.
 */
package com.welriro.wolfos.ui.util

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AppCategory
import com.welriro.wolfos.core.model.AppLanguage
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.ClockFormat
import com.welriro.wolfos.core.model.DisplayKind
import com.welriro.wolfos.core.model.LampZone
import com.welriro.wolfos.core.model.ThemeMode
import com.welriro.wolfos.core.model.ThemePalette
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.core.model.WindowMode

/**
 * Shared display metadata (localized labels and icons) for model enums, to keep UI copy in one place.
 */

@Composable
fun CarDisplay.label(): String = when (kind) {
    // The label depends only on `kind`, so two displays of the same kind get identical text,
    // except in the OTHER case.
    DisplayKind.DRIVER_CLUSTER -> stringResource(R.string.display_driver)
    DisplayKind.CENTER_STACK -> stringResource(R.string.display_center)
    DisplayKind.PASSENGER -> stringResource(R.string.display_passenger)
    // The `displayId` is passed as a format argument, so the `display_other` resource needs a
    // matching placeholder. For a display with id 3, the formatted string shows 3 and keeps
    // unknown displays apart.
    DisplayKind.OTHER -> stringResource(R.string.display_other, displayId)
}

/**
 * This getter is not composable, so non-UI code can read the icon too. It picks by `kind` in the
 * same way as `label()`, so icon and text always describe the same category.
 */
val CarDisplay.icon: ImageVector
    get() = when (kind) {
        DisplayKind.DRIVER_CLUSTER -> Icons.Filled.Speed
        DisplayKind.CENTER_STACK -> Icons.Filled.DirectionsCar
        DisplayKind.PASSENGER -> Icons.Filled.EventSeat
        DisplayKind.OTHER -> Icons.Filled.Monitor
    }

@Composable
fun WindowMode.label(): String = when (this) {
    // `stringResource` reads the current configuration's resources, so the text follows a locale
    // change on recomposition.
    WindowMode.FULLSCREEN -> stringResource(R.string.mode_fullscreen)
    WindowMode.WINDOWED -> stringResource(R.string.mode_windowed)
}

val WindowMode.icon: ImageVector
    get() = when (this) {
        WindowMode.FULLSCREEN -> Icons.Outlined.Fullscreen
        WindowMode.WINDOWED -> Icons.Outlined.PictureInPicture
    }

@Composable
fun ThemeMode.label(): String = when (this) {
    ThemeMode.SYSTEM -> stringResource(R.string.theme_system)
    ThemeMode.LIGHT -> stringResource(R.string.theme_light)
    ThemeMode.DARK -> stringResource(R.string.theme_dark)
}

@Composable
fun ThemePalette.label(): String = when (this) {
    ThemePalette.EMBER -> stringResource(R.string.palette_ember)
    ThemePalette.AZURE -> stringResource(R.string.palette_azure)
    ThemePalette.VERDANT -> stringResource(R.string.palette_verdant)
    ThemePalette.VIOLET -> stringResource(R.string.palette_violet)
    ThemePalette.CRIMSON -> stringResource(R.string.palette_crimson)
    ThemePalette.AQUA -> stringResource(R.string.palette_aqua)
}

@Composable
fun LampZone.label(): String = when (this) {
    LampZone.WHOLE -> stringResource(R.string.lamp_zone_whole)
    LampZone.FRONT -> stringResource(R.string.lamp_zone_front)
    LampZone.REAR -> stringResource(R.string.lamp_zone_rear)
}

@Composable
fun UiMode.label(): String = when (this) {
    UiMode.PROFESSIONAL -> stringResource(R.string.ui_mode_professional)
    UiMode.STANDARD -> stringResource(R.string.ui_mode_standard)
}

@Composable
fun ClockFormat.label(): String = when (this) {
    ClockFormat.HOUR_24 -> stringResource(R.string.clock_format_24)
    ClockFormat.HOUR_12 -> stringResource(R.string.clock_format_12)
}

/**
 * Each language is named through a resource, so the name shown depends on the active locale's
 * translation of that resource.
 */
@Composable
fun AppLanguage.label(): String = when (this) {
    AppLanguage.ENGLISH -> stringResource(R.string.language_english)
    AppLanguage.ARABIC -> stringResource(R.string.language_arabic)
}

/**
 * Overload that takes a [Context] for use outside of composition, where the
 * `@Composable stringResource` form is unavailable. It reads the localized string from the app resources.
 */
fun CarDisplay.label(context: Context): String = when (kind) {
    // This repeats the composable mapping branch for branch, so any new kind or resource change
    // must be made in both overloads to keep them in step.
    DisplayKind.DRIVER_CLUSTER -> context.getString(R.string.display_driver)
    DisplayKind.CENTER_STACK -> context.getString(R.string.display_center)
    DisplayKind.PASSENGER -> context.getString(R.string.display_passenger)
    // This uses the same format argument as the composable form, so both forms build identical
    // text for an OTHER display.
    DisplayKind.OTHER -> context.getString(R.string.display_other, displayId)
}

@Composable
fun AppCategory.label(): String = when (this) {
    // Each category maps to its own resource, and OTHER is an ordinary branch here rather than a
    // fallback for unmapped values.
    AppCategory.GAME -> stringResource(R.string.category_game)
    AppCategory.AUDIO -> stringResource(R.string.category_audio)
    AppCategory.VIDEO -> stringResource(R.string.category_video)
    AppCategory.IMAGE -> stringResource(R.string.category_image)
    AppCategory.SOCIAL -> stringResource(R.string.category_social)
    AppCategory.NEWS -> stringResource(R.string.category_news)
    AppCategory.MAPS -> stringResource(R.string.category_maps)
    AppCategory.PRODUCTIVITY -> stringResource(R.string.category_productivity)
    AppCategory.ACCESSIBILITY -> stringResource(R.string.category_accessibility)
    AppCategory.OTHER -> stringResource(R.string.category_other)
}
