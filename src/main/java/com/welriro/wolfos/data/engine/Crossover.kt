/*
 * Enumerates the four crossover options, NONE among them.
 */
package com.welriro.wolfos.data.engine

enum class Crossover { NONE, H, X, MERGE }
