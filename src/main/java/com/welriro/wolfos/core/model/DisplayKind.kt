/*
 * Classifies a display as driver cluster, center stack, passenger or other.
 */
package com.welriro.wolfos.core.model

enum class DisplayKind { DRIVER_CLUSTER, CENTER_STACK, PASSENGER, OTHER }
