/*
 * Fixed set of app categories, with OTHER for anything unlisted.
 */
package com.welriro.wolfos.core.model

enum class AppCategory { GAME, AUDIO, VIDEO, IMAGE, SOCIAL, NEWS, MAPS, PRODUCTIVITY, ACCESSIBILITY, OTHER }
