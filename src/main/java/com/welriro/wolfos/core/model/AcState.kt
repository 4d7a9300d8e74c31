/*
 * Lists the three states that AcStatus wraps, including UNKNOWN.
 */
package com.welriro.wolfos.core.model

enum class AcState { ON, OFF, UNKNOWN }
