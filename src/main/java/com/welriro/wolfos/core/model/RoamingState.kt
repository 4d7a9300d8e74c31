/*
 * Roaming states; RoamingStatus maps NOSIM and UNKNOWN to a null switch position.
 */
package com.welriro.wolfos.core.model

enum class RoamingState { ON, OFF, NOSIM, UNKNOWN }
