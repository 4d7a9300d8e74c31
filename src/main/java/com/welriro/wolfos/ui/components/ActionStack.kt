package com.welriro.wolfos.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.welriro.wolfos.R
import com.welriro.wolfos.ui.theme.LocalGlassPalette

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Share of the accent blended into a glass surface's fill when it is on. */
private const val ACCENT_WASH = 0.22f
/**
 * This is applied to the pill ink when the action is disabled.
 */
private const val DISABLED_ALPHA = 0.4f

/**
 * Agrandit le demi-axe vertical de l'ellipse de l'éventail au-delà de la
 * hauteur occupée par les pills, pour que la plus haute garde un écart
 * horizontal.
 */
private const val ELLIPSE_SLACK = 1.35f

/**
 * The handle, overlay and stack read this to share open state and actions, so all three must
 * resolve the same host.
 */
internal val LocalScreenActions = staticCompositionLocalOf { ScreenActionsHost() }

/**
 * Publishes [actions] to the enclosing host and renders [content] unchanged.
 * An empty list means no handle and no fan are drawn.
 */
@Composable
fun ScreenActionStack(
    actions: List<StackAction>,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val host = LocalScreenActions.current
    // This runs after every successful composition, so the host always holds the latest list
    // passed in.
    SideEffect { host.actions = actions }
    // À la sortie de composition, l'hôte se vide et le fan se referme.
    DisposableEffect(host) {
        onDispose {
            // The fan is closed before the list is emptied, so the overlay is never left open with
            // no actions.
            host.open = false
            host.actions = emptyList()
        }
    }
    Box(modifier.fillMaxSize(), content = content)
}

/**
 * Pastille du logo : bascule l'ouverture du fan. Absente quand l'écran ne
 * publie aucune action.
 */
@Composable
fun ActionStackHandle(modifier: Modifier = Modifier) {
    val host = LocalScreenActions.current
    // With no actions published, the handle is not drawn at all, and so it cannot open an empty
    // fan.
    if (host.allActions.isEmpty()) return
    val palette = LocalGlassPalette.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Léger click-feel : on écrase la pastille avec un spring peu amorti
    // (damping 0.5) qui rebondit au relâché. graphicsLayer place la
    // déformation au centre du composant.
    val squeeze by animateFloatAsState(
        targetValue = if (pressed) 0.93f else 1f,
        animationSpec = spring(dampingRatio = 0.5f),
        label = "stackHandleSqueeze",
    )
    val open = host.open
    // Halo radial centré, de rayon égal à la moitié de la hauteur du wrapper.
    val tint = if (open) palette.accent else palette.ink
    Box(
        modifier = modifier.size(GLOW_SIZE).drawBehind {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        // Aura discrète au repos, plus marquée quand le fan est ouvert.
                        tint.copy(alpha = if (open) 0.42f else 0.14f),
                        tint.copy(alpha = if (open) 0.14f else 0.05f),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = size.height / 2f,
                ),
                radius = size.height / 2f,
                center = center,
            )
        },
        contentAlignment = Alignment.Center,
    ) {
        // Ouvert : remplissage teinté par l'accent et contour accentué.
        GlassSurface(
            Modifier
                .graphicsLayer {
                    scaleX = squeeze
                    scaleY = squeeze
                    transformOrigin = TransformOrigin(0.5f, 0.5f)
                }
                .size(HANDLE_SIZE)
                .clickable(interactionSource = interaction, indication = null) { host.open = !host.open },
            CircleShape,
            color = fillColor(palette.surface, palette.accent, open),
            borderColor = if (open) palette.accent.copy(alpha = 0.5f) else palette.ink.copy(alpha = 0.12f),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = stringResource(
                        if (open) R.string.stack_close else R.string.stack_open,
                    ),
                    modifier = Modifier.size(HANDLE_MARK),
                )
            }
        }
    }
}

/**
 * Le fan et son scrim, en overlay plein écran. Ouvert, un tap hors des pills
 * le referme ; le fan apparaît et disparaît depuis le coin bas-gauche.
 */
@Composable
fun ActionStackOverlay(modifier: Modifier = Modifier) {
    val host = LocalScreenActions.current
    val actions = host.allActions
    if (actions.isEmpty()) return
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The scrim exists only while open, so taps reach the screen when the fan is closed. It is
        // declared before the fan, so the fan sits above it and takes taps on the pills first.
        if (host.open) {
            Box(
                Modifier.matchParentSize().pointerInput(Unit) {
                    detectTapGestures { host.open = false }
                },
            )
        }
        AnimatedVisibility(
            visible = host.open,
            modifier = Modifier.align(Alignment.BottomStart),
            enter = fadeIn(spring(stiffness = 400f)) + scaleIn(spring(0.75f, 400f), 0.7f, FAN_ORIGIN),
            exit = fadeOut(spring(stiffness = 1500f)) + scaleOut(targetScale = 0.8f, transformOrigin = FAN_ORIGIN),
        ) {
            // Une action ponctuelle ferme le fan ; une bascule le laisse ouvert.
            Fan(actions) { useful -> if (useful) host.open = false }
        }
    }
}

/**
 * Éventail en quart d'ellipse ancré en bas-gauche : chaque pill monte d'un
 * pas fixe et s'écarte vers la droite de `R·√(1-(y/D)²)`, où D est la hauteur
 * de l'éventail agrandie de [ELLIPSE_SLACK].
 */
@Composable
private fun Fan(actions: List<StackAction>, onUsed: (toggle: Boolean) -> Unit) {
    val density = LocalDensity.current
    val last = actions.size - 1
    Box(
        Modifier
            .width(FAN_WIDTH)
            // Première rangée + pas entre rangées + une pill.
            .height(FIRST_ROW + ROW_STEP * last + PILL_HEIGHT),
    ) {
        with(density) {
            val reachPx = REACH.toPx()
            // The floor of 1 px keeps the division below finite when there is a single action
            // (last = 0). Example at density 1 with three actions: 56 dp × 2 × 1.35 = 151.2 px.
            val array = ((ROW_STEP * last).toPx() * ELLIPSE_SLACK).coerceAtLeast(1f)
            val start = FIRST_ROW.toPx()
            val step = ROW_STEP.toPx()
            actions.forEachIndexed { slot, action ->
                // Plus la pill est haute, moins elle s'écarte vers la droite.
                val iX = start + step * slot
                // When iX exceeds the half-axis, the clamp to 0 keeps sqrt from returning NaN and
                // puts the pill flush left. With one action, iX = 10 px against a 1 px axis, so
                // arc = 0. With three actions, the top slot has iX = 122 px, 122 / 151.2 ≈ 0.81
                // and sqrt(1 − 0.65) ≈ 0.59, so arc ≈ 53 px.
                val arc = reachPx * sqrt((1f - (iX / array).pow(2)).coerceAtLeast(0f))
                // The y offset is negative because the pills are aligned to BottomStart, so each
                // higher slot moves up from the bottom edge.
                val off = IntOffset(arc.roundToInt(), -iX.roundToInt())
                Box(
                    Modifier.align(Alignment.BottomStart).offset { off },
                ) { ActionPill(action, onUsed) }
            }
        }
    }
}

/**
 * Une action = une pill entièrement cliquable. Couleurs depuis
 * [com.welriro.wolfos.ui.theme.LocalGlassPalette], et
 * `MaterialTheme.colorScheme.error` pour [StackAction.danger].
 *
 * @param onUsed vrai pour une action ponctuelle (le fan doit se fermer),
 *   faux pour une bascule.
 */
@Composable
private fun ActionPill(action: StackAction, onUsed: (toggle: Boolean) -> Unit) {
    val palette = LocalGlassPalette.current
    // A null `active` counts as off here, so one-shot actions never get the accent fill.
    val on = action.active == true
    val ink = when {
        !action.enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = DISABLED_ALPHA)
        action.danger -> MaterialTheme.colorScheme.error
        // Bascule active : encre d'accent.
        on -> palette.accentInk
        else -> MaterialTheme.colorScheme.onSurface
    }
    GlassSurface(
        Modifier
            .widthIn(min = PILL_MIN_WIDTH, max = PILL_MAX_WIDTH)
            .clickable(enabled = action.enabled) {
                action.onClick()
                // Action ponctuelle → clôt tout ; bascule → reste ouvert.
                onUsed(action.active == null)
            },
        shape = RoundedCornerShape(PILL_CORNER),
        color = fillColor(palette.surface, palette.accent, on),
        borderColor = if (on) palette.accent.copy(alpha = 0.45f) else palette.ink.copy(alpha = 0.12f),
    ) {
        // Icône, label puis, pour une bascule, sa barre d'état.
        Row(
            Modifier.heightIn(min = PILL_HEIGHT).padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(action.icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = ink)
            Text(
                action.label,
                modifier = Modifier.weight(1f, fill = false),
                color = ink,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            )
            // The track is drawn only when `active` is non-null, which is what marks an action as
            // a toggle.
            action.active?.let { StateTrack(it, action.enabled) }
        }
    }
}

/**
 * Barre de bascule (30×18) : le bouton glisse à droite quand [on], à gauche
 * sinon ; l'état est annoncé via `stateDescription`.
 */
@Composable
private fun StateTrack(on: Boolean, enabled: Boolean) {
    val palette = LocalGlassPalette.current
    val bias by animateFloatAsState(
        targetValue = if (on) 1f else -1f,
        animationSpec = spring(dampingRatio = 0.5f),
        label = "stackStateKnob",
    )
    val track = when {
        !enabled -> palette.ink.copy(alpha = 0.1f)
        on -> palette.accent.copy(alpha = 0.55f)
        else -> palette.ink.copy(alpha = 0.16f)
    }
    val stateText = stringResource(if (on) R.string.stack_state_on else R.string.stack_state_off)
    Box(
        Modifier
            .size(TRACK_WIDTH, TRACK_HEIGHT)
            .clip(RoundedCornerShape(50))
            .background(track)
            .semantics { stateDescription = stateText },
    ) {
        Box(
            Modifier
                .align(BiasAlignment(bias, 0f))
                .padding(horizontal = 2.dp)
                .size(KNOB)
                .clip(CircleShape)
                .background(if (on && enabled) palette.onAccent else Color.White.copy(alpha = 0.82f)),
        )
    }
}

/** Fond d'une surface : [surface] seul au repos, teinté d'[accent] quand actif. */
private fun fillColor(surface: Color, accent: Color, on: Boolean): Color =
    if (on) lerp(surface, accent, ACCENT_WASH) else surface

private val HANDLE_SIZE = 64.dp
private val HANDLE_MARK = 30.dp
// Wrapper du halo autour de la pastille (cf. `ActionStackHandle`).
private val GLOW_SIZE = 92.dp
private val REACH = 90.dp
private val FIRST_ROW = 10.dp
// Pas vertical entre deux rangées de pills.
private val ROW_STEP = 56.dp
/**
 * This must hold REACH plus the widest pill, since 90 + 330 = 420 dp fits within 460.
 */
private val FAN_WIDTH = 460.dp
// Hauteur minimale d'une pill.
private val PILL_HEIGHT = 46.dp
private val PILL_MIN_WIDTH = 150.dp
private val PILL_MAX_WIDTH = 330.dp
private val PILL_CORNER = 15.dp
private val TRACK_WIDTH = 30.dp
private val TRACK_HEIGHT = 18.dp
private val KNOB = 14.dp

/**
 * The bottom-left corner matches the fan's BottomStart alignment, so scaling stays anchored on the
 * handle side.
 */
private val FAN_ORIGIN = TransformOrigin(0f, 1f)
