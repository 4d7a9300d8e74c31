/*
 * Builds the Contact card of the settings screen and launches outside apps from it. ContactSection
 * lays out a body text and a wrapping row of ContactChip entries, one for each entry of
 * WelriRo.links, followed by a phone chip. Each chip's click lambda calls open. open fires an
 * implicit Intent and shows a long toast naming the shown text when the launch throws. ContactChip
 * only draws the chip: the caller supplies the label, the click handler and an icon slot that
 * receives the chip's tint.
 */
package com.welriro.wolfos.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.ui.util.showToast

/**
 * The "Contact" group. One card holding chips for the links in
 * [WelriRo.links] plus a phone-call chip when a phone number is set.
 *
 * Tapping a chip opens the link in a browser, or starts a dialer for the phone.
 * If no app can handle it (nothing that views the URL, no dialer) we toast
 * rather than crash or silently do nothing.
 */
@Composable
fun ContactSection(modifier: Modifier = Modifier) {
    // Read once here so the click lambdas below can capture it, since open needs a Context to
    // start activities and to fetch strings.
    val context = LocalContext.current

    SettingsSection(stringResource(R.string.settings_contact), modifier) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.settings_contact_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // FlowRow moves chips onto a new line when they overflow the card width, keeping 10dp
            // gaps in both directions.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Chips appear in list order. remember, keyed on context and link, keeps the same
                // click lambda across recompositions and rebuilds it only when either key changes.
                // The URL also serves as the toast text.
                WelriRo.links.forEach { link ->
                    ContactChip(
                        label = link.handle,
                        onClick = remember(context, link) { { open(context, link.url, shown = link.url) } },
                    ) { tint ->
                        Icon(
                            painter = painterResource(link.icon),
                            contentDescription = link.name,
                            modifier = Modifier.size(20.dp),
                            tint = tint,
                        )
                    }
                }

                "+1 555 0100".takeIf { it.isNotBlank() }?.let { phone ->
                    val callDescription = stringResource(R.string.settings_contact_call)
                    ContactChip(
                        label = phone,
                        onClick = remember(context) {
                            {
                                // Strip whitespace for the dialer, but show the number as written.
                                val dialable = phone.filterNot(Char::isWhitespace)
                                // For "+1 555 0100" this builds the URI tel:+15550100. ACTION_DIAL
                                // opens the dialer with the number filled in rather than placing
                                // the call.
                                open(context, "tel:$dialable", shown = phone, action = Intent.ACTION_DIAL)
                            }
                        },
                    ) { tint ->
                        Icon(
                            imageVector = Icons.Rounded.Call,
                            contentDescription = callDescription,
                            modifier = Modifier.size(20.dp),
                            tint = tint,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ContactChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable (Color) -> Unit,
) {
    // The icon and the label share this one tint so that they match.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    // clip comes before background and clickable, so the fill and the touch ripple follow the 12dp
    // rounded corners. 44dp is only a minimum, so larger text can make the chip taller.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.03f))
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon(tint)
        Text(label, style = MaterialTheme.typography.bodyMedium, color = tint, fontWeight = FontWeight.Medium)
    }
}

/**
 * action defaults to ACTION_VIEW for links. shown is used only in the failure toast.
 */
private fun open(context: Context, url: String, shown: String, action: String = Intent.ACTION_VIEW) {
    // NEW_TASK lets the launch work from a context that is not an Activity. runCatching turns any
    // exception, such as no app matching the Intent, into started = false.
    val started = runCatching {
        context.startActivity(
            Intent(action, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.isSuccess
    // The resource string takes shown as its format argument.
    if (!started) {
        context.showToast(context.getString(R.string.settings_contact_no_app, shown), isLong = true)
    }
}
