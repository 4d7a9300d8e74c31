/*
 * Names the two orientations, vertical and horizontal.
 */
package com.welriro.wolfos.core.model

enum class Axis { VERTICAL, HORIZONTAL }
