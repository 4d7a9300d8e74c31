/*
 * Builds the in-app guide dialog: a fixed header with a close button above a scrolling body that
 * holds a numbered road map and then one collapsible card per entry in CHAPTERS. All visible text
 * comes from string and string-array resources, so the content changes with the resources and not
 * with this code. GuideDialog owns the layout and dismissal. RoadMap, Chapter and Point only
 * render what they are given. Each Chapter keeps its own expanded flag, so chapters open and close
 * independently and share only the theme composition locals.
 */
package com.welriro.wolfos.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.TabletMac
import androidx.compose.material.icons.rounded.ViewSidebar
import androidx.compose.material.icons.rounded.Wallpaper
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.welriro.wolfos.R
import com.welriro.wolfos.ui.components.GlassSurface
import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette

import kotlin.collections.listOf

/**
 * Fraction of the window width the dialog fills, so 0.82 of a 1000 px wide window gives 820 px; it
 * can only apply because the dialog turns off the platform default width below.
 */
private const val DIALOG_WIDTH: Float = 0.82F

/**
 * Fraction of the window height the dialog fills, so 0.92 of a 2000 px tall window gives 1840 px,
 * leaving a thin margin above and below.
 */
private const val DIALOG_HEIGHT: Float = 0.92F

/** The guide's chapters, in display order. */
private val CHAPTERS: List<GuideChapter> = listOf(
  GuideChapter(
    icon = Icons.Rounded.ViewSidebar,
    titleRes = R.string.guide_rail_title,
    summaryRes = R.string.guide_rail_summary,
    pointsRes = R.array.guide_rail_points,
  ),
  GuideChapter(
    icon = Icons.Rounded.Pets,
    titleRes = R.string.guide_stack_title,
    summaryRes = R.string.guide_stack_summary,
    pointsRes = R.array.guide_stack_points,
  ),
  GuideChapter(
    icon = Icons.Rounded.Apps,
    titleRes = R.string.guide_apps_title,
    summaryRes = R.string.guide_apps_summary,
    pointsRes = R.array.guide_apps_points,
  ),
  GuideChapter(
    icon = Icons.Rounded.Storefront,
    titleRes = R.string.guide_library_title,
    summaryRes = R.string.guide_library_summary,
    pointsRes = R.array.guide_library_points,
  ),
  GuideChapter(
    icon = Icons.Rounded.Wallpaper,
    titleRes = R.string.guide_wallpaper_title,
    summaryRes = R.string.guide_wallpaper_summary,
    pointsRes = R.array.guide_wallpaper_points,
  ),
  GuideChapter(
    icon = Icons.Rounded.GridView,
    titleRes = R.string.guide_split_title,
    summaryRes = R.string.guide_split_summary,
    pointsRes = R.array.guide_split_points,
  ),
  GuideChapter(
    icon = Icons.Rounded.TabletMac,
    titleRes = R.string.guide_screens_title,
    summaryRes = R.string.guide_screens_summary,
    pointsRes = R.array.guide_screens_points,
  ),
  GuideChapter(
    icon = Icons.Rounded.Dashboard,
    titleRes = R.string.guide_watch_title,
    summaryRes = R.string.guide_watch_summary,
    pointsRes = R.array.guide_watch_points,
  ),
  GuideChapter(
    icon = Icons.Rounded.Palette,
    titleRes = R.string.guide_theme_title,
    summaryRes = R.string.guide_theme_summary,
    pointsRes = R.array.guide_theme_points,
  ),
  GuideChapter(
    icon = Icons.Rounded.Key,
    titleRes = R.string.guide_access_title,
    summaryRes = R.string.guide_access_summary,
    pointsRes = R.array.guide_access_points,
  ),
)

/**
 * The in-app user guide — a scrollable road map plus one collapsible chapter per surface.
 */
@Composable
fun GuideDialog(onDismiss: () -> Unit) {
  // Read once here so the dialog's outer corner radius follows the app's shape settings.
  val shapes = LocalAppShapes.current
  // Turning off usePlatformDefaultWidth lets the fractional width and height below measure against
  // the whole window instead of the platform's narrower default dialog width; back presses and
  // outside taps reach onDismiss through onDismissRequest.
  Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    // The near-opaque 0.97 surface alpha keeps the guide text readable over whatever sits behind
    // the dialog.
    GlassSurface(
      modifier = Modifier
        .fillMaxWidth(DIALOG_WIDTH)
        .fillMaxHeight(DIALOG_HEIGHT),
      shape = RoundedCornerShape(shapes.corner),
      color = MaterialTheme.colorScheme.surface.copy(alpha = 0.97F),
    ) {
      Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The weight gives the title and subtitle all the width the close button does not need,
          // which pushes the button to the row's end and lets long titles wrap.
          Column(modifier = Modifier.weight(1F)) {
            Text(
              stringResource(R.string.guide_title),
              style = MaterialTheme.typography.titleLarge,
              fontWeight = FontWeight.SemiBold,
            )
            Text(
              stringResource(R.string.guide_subtitle),
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
          // Routes the close button through the same onDismiss callback as back presses and
          // outside taps, so the caller has one place to hide the dialog.
          IconButton(onClick = onDismiss) {
            Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.close))
          }
        }

        Spacer(Modifier.height(16.dp))

        // The weight hands this column the height left after the header and spacer, so only the
        // body scrolls while the title row stays in place; rememberScrollState keeps the scroll
        // position across recompositions.
        Column(
          modifier = Modifier
            .weight(1F)
            .verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          RoadMap()

          // This spacer is itself an item in the spacedBy(10.dp) column, so the gap between the
          // road map and the chapters heading comes to 10 + 2 + 10 = 22 dp.
          Spacer(Modifier.height(2.dp))
          Text(
            stringResource(R.string.guide_chapters_heading),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )

          // Chapters render in list order, and each call holds its own expanded state.
          CHAPTERS.forEach { chapter -> Chapter(chapter) }
        }
      }
    }
  }
}

/**
 * Where the app is going, as an ordered list.
 */
@Composable
private fun RoadMap() {
  val palette = LocalGlassPalette.current
  // If the array is empty, the card shows only its heading.
  val steps = stringArrayResource(R.array.guide_roadmap)

  GlassSurface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45F),
    borderColor = palette.accent.copy(alpha = 0.28F),
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(
        stringResource(R.string.guide_roadmap_heading),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
      )

      // The badge shows index + 1, so the first step reads "1" and the tenth reads "10".
      steps.forEachIndexed { index, step ->
        Row {
          // A numbered dot marks each step's position in the list.
          Box(
            modifier = Modifier
              .size(24.dp)
              .background(palette.accent.copy(alpha = 0.22F), CircleShape),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              "${index + 1}",
              style = MaterialTheme.typography.labelMedium,
              color = palette.accentInk,
              fontWeight = FontWeight.SemiBold,
            )
          }
          Spacer(Modifier.width(12.dp))
          // The weight lets a long step wrap in the space beside the 24 dp badge rather than
          // pushing past the card edge.
          Text(
            step,
            modifier = Modifier.weight(1F),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
          )
        }
      }
    }
  }
}

/**
 * Renders one chapter card whose header row (icon, title, summary, arrow) toggles a list of bullet
 * points; a tap anywhere on the card, including on the open points, flips the expanded state.
 */
@Composable
private fun Chapter(chapter: GuideChapter) {
  val palette = LocalGlassPalette.current
  // Every chapter starts collapsed. rememberSaveable keeps the open state across configuration
  // changes. Keying it on titleRes resets the state if a different chapter is passed in at this
  // position.
  var expanded by rememberSaveable(chapter.titleRes) { mutableStateOf(false) }
  // The points array is read even while the chapter is collapsed, although the points are only
  // composed when it is open.
  val points = stringArrayResource(chapter.pointsRes)

  GlassSurface(
    modifier = Modifier
      .fillMaxWidth()
      .clickable { expanded = !expanded },
    shape = RoundedCornerShape(16.dp),
    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35F),
    borderColor = palette.ink.copy(alpha = 0.10F),
  ) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, since the title text beside it names the chapter, so
        // accessibility services are given no description.
        Icon(
          chapter.icon,
          contentDescription = null,
          tint = palette.accent,
          modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1F)) {
          Text(
            stringResource(chapter.titleRes),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
          )
          Text(
            stringResource(chapter.summaryRes),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // The arrow and its spoken description both follow expanded, so a screen reader announces
        // the action a tap would perform.
        Icon(
          if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
          contentDescription =
            stringResource(if (expanded) R.string.guide_collapse else R.string.guide_expand),
          tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }

      // AnimatedVisibility animates the points in and out and removes them from composition once
      // they are hidden.
      AnimatedVisibility(visible = expanded) {
        // The 32 dp start padding equals the 20 dp icon plus the 12 dp spacer, so the bullets line
        // up under the title text instead of under the icon.
        Column(
          modifier = Modifier.padding(start = 32.dp, top = 12.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          points.forEach { point -> Point(point) }
        }
      }
    }
  }
}

/**
 * Draws a single bullet line: a small accent dot followed by text that wraps in the remaining
 * width.
 */
@Composable
private fun Point(text: String) {
  val palette = LocalGlassPalette.current
  Row {
    // The 7 dp top padding moves the 5 dp dot down from the row's top edge so it sits beside the
    // first line of text even when the text wraps to several lines.
    Box(
      modifier = Modifier
        .padding(top = 7.dp)
        .size(5.dp)
        .background(palette.accent, CircleShape),
    )
    Spacer(Modifier.width(10.dp))
    Text(
      text,
      modifier = Modifier.weight(1F),
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
