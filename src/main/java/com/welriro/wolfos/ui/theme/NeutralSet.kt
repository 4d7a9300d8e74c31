/*
 * Groups one recipe per neutral role for a single brightness, and turns them into a matching
 * Neutrals palette by resolving every recipe against the same accent.
 */
package com.welriro.wolfos.ui.theme

import androidx.compose.ui.graphics.Color

/** One [NeutralRecipe] per [Neutrals] field, for a single brightness. */
internal data class NeutralSet(
    val bg: NeutralRecipe,
    val ink: NeutralRecipe,
    val ink2: NeutralRecipe,
    val ink3: NeutralRecipe,
    val ink4: NeutralRecipe,
    val placeholder: NeutralRecipe,
    val surface: NeutralRecipe,
    val rail: NeutralRecipe,
    val inset: NeutralRecipe,
    val modal: NeutralRecipe,
    val secondaryContainer: NeutralRecipe,
) {
    /**
     * Each field is mixed from its own grey toward the shared accent by its tint, so a tint of 0
     * keeps the pure grey and a tint of 1 gives the accent itself.
     */
    fun resolve(accent: Color) = Neutrals(
        bg = bg.resolve(accent),
        ink = ink.resolve(accent),
        ink2 = ink2.resolve(accent),
        ink3 = ink3.resolve(accent),
        ink4 = ink4.resolve(accent),
        placeholder = placeholder.resolve(accent),
        surface = surface.resolve(accent),
        rail = rail.resolve(accent),
        inset = inset.resolve(accent),
        modal = modal.resolve(accent),
        secondaryContainer = secondaryContainer.resolve(accent),
    )
}
