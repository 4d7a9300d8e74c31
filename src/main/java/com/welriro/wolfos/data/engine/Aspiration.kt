/*
 * Enumerates the four aspiration kinds an engine can be given.
 */
package com.welriro.wolfos.data.engine

enum class Aspiration { NATURAL, TURBO, TWIN_TURBO, QUAD_TURBO }
