/*
 * States the router publishes for the outside speaker; a failed switch-on stays UNREACHABLE until
 * a later hold retries.
 */
package com.welriro.wolfos.data.sound

enum class OutsideState { OFF, SWITCHING, ON, UNREACHABLE }
